/*
 * Turns a query-result export request into a downloadable Parquet file.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ExportRequest;
import com.mivelor.server.service.ParquetExportService;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** 把查询结果导出为文件。 */
@RestController
@RequestMapping("/api/v1/export")
public class ExportController {

    private final ParquetExportService parquetExportService;

    public ExportController(ParquetExportService parquetExportService) {
        this.parquetExportService = parquetExportService;
    }

    @PostMapping("/parquet")
    public ResponseEntity<byte[]> parquet(@RequestBody ExportRequest request) throws IOException {
        // The whole file is built in memory as a byte array before the response is returned, so
        // the export either completes or throws before any header is sent, and an IOException
        // propagates out of the handler. The download is always named export.parquet, whatever the
        // request holds.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"export.parquet\"")
                .body(parquetExportService.exportToParquet(request));
    }
}
