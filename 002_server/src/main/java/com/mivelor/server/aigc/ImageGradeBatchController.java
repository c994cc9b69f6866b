/*
 * Serves one POST endpoint that applies a preset to a batch of image-grade targets through
 * ImageGradeDocumentService and wraps the result in ApiResponse.ok. An IllegalArgumentException
 * raised while this controller handles a request becomes an HTTP 400 whose error text is the
 * exception message.
 */
package com.mivelor.server.aigc;

import com.mivelor.server.dto.ApiResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/aigc/image-grade/batch")
public class ImageGradeBatchController {
    private final ImageGradeDocumentService documents;

    public ImageGradeBatchController(ImageGradeDocumentService documents) {
        this.documents = documents;
    }

    @PostMapping("/presets/apply")
    public ApiResponse<Map<String, Object>> applyPreset(@RequestBody BatchPresetRequest request)
            throws IOException {
        // A missing preserveLocalWork (null) is treated as false.
        return ApiResponse.ok(documents.batchApplyPreset(
                request.presetId(), request.targets(), Boolean.TRUE.equals(request.preserveLocalWork())));
    }

    /**
     * The reason codes thrown by validation, such as "adjustments_fields_invalid", reach the
     * client unchanged in the error body.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ApiResponse<Object>> invalid(IllegalArgumentException exception) {
        return ResponseEntity.badRequest().body(ApiResponse.error(exception.getMessage()));
    }

    public record BatchPresetRequest(
            String presetId,
            List<ImageGradeDocumentService.BatchPresetTarget> targets,
            Boolean preserveLocalWork
    ) {
    }
}
