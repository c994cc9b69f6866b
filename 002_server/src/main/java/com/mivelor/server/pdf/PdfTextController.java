/*
 * Exposes two HTTP endpoints under /api/v1/pdf: a GET that returns extracted PDF text through
 * PdfTextService and a POST that converts a PDF into a Markdown file through PdfToMdService. Both
 * pass the same source/path/ref triple straight to the service and wrap the result in
 * ApiResponse.ok. A ResponseStatusException thrown while either endpoint runs is turned by the
 * local handler into an ApiResponse.error that carries the exception's status code.
 */
package com.mivelor.server.pdf;

import com.mivelor.server.dto.ApiResponse;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * PDF 文本抽取 API（只读）与 PDF→Markdown 物化入口。
 * ResponseStatusException 统一转为 ApiResponse.error。
 */
@RestController
@RequestMapping("/api/v1/pdf")
public class PdfTextController {

    private final PdfTextService pdfTextService;
    private final PdfToMdService pdfToMdService;

    public PdfTextController(PdfTextService pdfTextService, PdfToMdService pdfToMdService) {
        this.pdfTextService = pdfTextService;
        this.pdfToMdService = pdfToMdService;
    }

    @GetMapping("/text")
    public ApiResponse<Map<String, Object>> text(@RequestParam String source,
                                                 @RequestParam(required = false) String path,
                                                 @RequestParam(required = false) String ref) {
        // The source parameter selects workspace or blob; path is read only for workspace and ref
        // only for blob, so the other one may be omitted.
        PdfTextService.PdfText r = pdfTextService.extract(source, path, ref);
        return ApiResponse.ok(Map.of(
                "text", r.text(),
                "chars", r.chars(),
                "truncated", r.truncated(),
                "noTextLayer", r.noTextLayer()));
    }

    /** PDF→Markdown 物化；MD 写入 workspace/imports/。 */
    @PostMapping("/convert-md")
    public ApiResponse<Map<String, Object>> convertMd(@RequestBody Map<String, String> body) {
        // Keys missing from the JSON body come back as null and are passed to the service
        // unchanged.
        String source = body.get("source");
        PdfToMdService.ConvertResult r = pdfToMdService.convert(source,
                body.get("path"), body.get("ref"));
        // Only the number of extracted images is returned, not their paths.
        return ApiResponse.ok(Map.of(
                "path", r.path(),
                "name", r.name(),
                "chars", r.chars(),
                "images", r.images().size(),
                "warnings", r.warnings()));
    }

    @ExceptionHandler(ResponseStatusException.class)
    public ResponseEntity<ApiResponse<Void>> handle(ResponseStatusException e) {
        // The exception reason becomes the error message; String.valueOf renders a missing reason
        // as the text "null".
        return ResponseEntity.status(e.getStatusCode())
                .body(ApiResponse.error(String.valueOf(e.getReason())));
    }
}
