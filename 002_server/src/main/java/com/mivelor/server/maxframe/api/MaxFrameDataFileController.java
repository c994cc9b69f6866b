/*
 * Exposes the files in a draft's project directory over HTTP: list, multipart upload, directory
 * creation, delete and download. Every handler passes the draft id from the URL path to
 * MaxFrameDataFileService, which resolves the paths. Upload and directory creation re-list the
 * draft afterwards so they return the same DTO the list endpoint would, and they build an entry
 * locally only when the new path is not in that listing.
 */
package com.mivelor.server.maxframe.api;

import com.mivelor.server.maxframe.api.dto.MaxFrameDataFile;
import com.mivelor.server.maxframe.service.MaxFrameDataFileService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/** 草稿项目目录中的源码和数据文件 HTTP 接口。 */
@RestController
@RequestMapping("/api/maxframe/drafts/{id}/files")
public class MaxFrameDataFileController {

    private final MaxFrameDataFileService service;

    public MaxFrameDataFileController(MaxFrameDataFileService service) {
        this.service = service;
    }

    @GetMapping
    public List<MaxFrameDataFile> list(@PathVariable("id") String draftId) {
        return service.list(draftId);
    }

    @PostMapping
    public MaxFrameDataFile upload(@PathVariable("id") String draftId, @RequestParam("file") MultipartFile file,
                                   @RequestParam(value = "dir", required = false) String dir) throws IOException {
        // 上传始终返回同一种 DTO；空 multipart 在 Controller 层拒绝。
        if (file.isEmpty()) throw new IllegalArgumentException("Uploaded file is empty");
        try (InputStream in = file.getInputStream()) {
            // The lookup below matches on the path the service returns, not on the client's
            // original filename.
            String path = service.upload(draftId, dir, file.getOriginalFilename(), in);
            // Each upload costs a full directory listing. orElse builds the fallback eagerly even
            // when a match is found; the fallback uses the returned path for both leading fields,
            // the multipart size and the current time.
            return service.list(draftId).stream().filter(f -> f.path().equals(path)).findFirst()
                    .orElse(new MaxFrameDataFile(path, path, false, file.getSize(), System.currentTimeMillis()));
        }
    }

    @PostMapping("/dir")
    public MaxFrameDataFile createDirectory(@PathVariable("id") String draftId, @RequestParam("path") String path) {
        // 返回 DTO 与列表刷新后的字段保持一致。
        String created = service.createDirectory(draftId, path);
        // Same pattern as upload. Here the fallback has the boolean set to true and size 0.
        return service.list(draftId).stream().filter(f -> f.path().equals(created)).findFirst()
                .orElse(new MaxFrameDataFile(created, created, true, 0L, System.currentTimeMillis()));
    }

    @DeleteMapping
    public ResponseEntity<Void> delete(@PathVariable("id") String draftId, @RequestParam("path") String path) {
        // Returns 204 whenever the service returns normally; errors thrown by the service
        // propagate to Spring's error handling.
        service.delete(draftId, path);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/download")
    public ResponseEntity<Resource> download(@PathVariable("id") String draftId, @RequestParam("path") String path) {
        // RFC 5987 的 UTF-8 文件名编码能让包含中文的数据文件名在浏览器端保持可读。
        Path file = service.readableFile(draftId, path);
        // The download name is the last path segment of the resolved file, not the path the client
        // sent.
        String name = file.getFileName().toString();
        // URLEncoder form-encodes a space as "+", so "a b.csv" first becomes "a+b.csv" and the
        // replace turns it into "a%20b.csv"; "数据.csv" becomes "%E6%95%B0%E6%8D%AE.csv". No plain
        // filename= parameter is sent alongside it.
        String disposition = "attachment; filename*=UTF-8''"
                + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        return ResponseEntity.ok().header("Content-Disposition", disposition)
                .contentType(MediaType.APPLICATION_OCTET_STREAM).body(new PathResource(file));
    }
}
