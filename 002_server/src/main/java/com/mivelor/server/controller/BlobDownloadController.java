/*
 * Serves a POST that streams the requested blobs back as one zip archive. The service call runs
 * before the response is built, so a failure there surfaces as an ordinary handler error. The zip
 * itself is written later, when the framework invokes the streaming body. Entries keep the order
 * of refs.
 */
package com.mivelor.server.controller;

import com.mivelor.server.service.BlobService;

import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/** 批量下载 blob，按引用顺序打成一个 zip。 */
@RestController
@RequestMapping("/api/v1/blob")
public class BlobDownloadController {

    private final BlobService blobService;

    public BlobDownloadController(BlobService blobService) {
        this.blobService = blobService;
    }

    public record BatchDownloadRequest(String connectionId, List<String> refs) {
    }

    @PostMapping("/batch-download")
    public ResponseEntity<StreamingResponseBody> batchDownload(@RequestBody BatchDownloadRequest request) {
        BlobService.BlobBatchDownloadHandle handle =
                blobService.batchDownloadBlobs(request.connectionId(), request.refs());
        StreamingResponseBody body = out -> {
            // Resources close in reverse order, zip first and then the handle, whether streaming
            // ends normally or throws.
            try (handle; ZipOutputStream zip = new ZipOutputStream(out)) {
                for (int i = 0; handle.hasNext(); i++) {
                    // Naming relies on the handle yielding streams in refs order; the counter i
                    // pairs each stream with its ref.
                    String ref = request.refs().get(i);
                    // Entry names are the 1-based position plus the text after the last slash,
                    // e.g. ref "a/b/c.csv" at index 0 becomes "1_c.csv"; a ref with no slash keeps
                    // its full text, and the prefix keeps equal file names distinct.
                    zip.putNextEntry(new ZipEntry((i + 1) + "_" + ref.substring(ref.lastIndexOf('/') + 1)));
                    // Each blob stream is closed before closeEntry, so only one is open at a time.
                    try (InputStream in = handle.next()) {
                        in.transferTo(zip);
                    }
                    zip.closeEntry();
                }
            }
        };
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/zip"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"blobs.zip\"")
                .body(body);
    }
}
