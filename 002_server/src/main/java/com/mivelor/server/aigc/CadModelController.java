/*
 * Exposes the CAD lifecycle of one project over HTTP and passes every call to a single
 * CadDocumentService, which owns all stored state and rules. A client saves source or a spec
 * (which can be previewed first), requests a build, and a host claims it and then either publishes
 * a model or reports cancel or failure. Print, evaluation and reference endpoints read and export
 * what publishing stored. Most mutations carry an expected version, checked here only for presence
 * and sign; a stale one surfaces as a VersionConflictException. The two handlers at the end turn
 * that into a 409, and every IllegalArgumentException into a 400 carrying its message.
 */
package com.mivelor.server.aigc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * CAD source, build, model, print and reference endpoints of one project.
 * Version-carrying mutations reject stale expected versions with a 409.
 */
@RestController
@RequestMapping("/api/v1/aigc/cad/projects/{id}")
public class CadModelController {
    /**
     * Shared Jackson mapper, used only to parse the optional print report sent with a rendered
     * model upload.
     */
    private static final ObjectMapper PRINT_MAPPER = new ObjectMapper();
    /**
     * Sole collaborator: every endpoint builds its result from this service, and the controller
     * keeps no state of its own.
     */
    private final CadDocumentService documents;

    public CadModelController(CadDocumentService documents) {
        this.documents = documents;
    }

    public record SourceRequest(String code, Long expectedVersion, Map<String, Object> cadAssembly) {}

    @PostMapping("/source")
    public ApiResponse<Map<String, Object>> source(@PathVariable String id,
                                                   @RequestBody SourceRequest req) throws IOException {
        // A missing or negative expectedVersion fails before the service is called, so nothing is
        // saved.
        return ApiResponse.ok(documents.saveSource(id, req.code(),
                expectedVersion(req.expectedVersion()), req.cadAssembly()));
    }

    @PostMapping("/spec/preview")
    public ApiResponse<Map<String, Object>> previewSpec(@PathVariable String id,
                                                        @RequestBody SpecRequest req) throws IOException {
        return ApiResponse.ok(documents.previewSpec(
                id, expectedVersion(req.expectedVersion()), req.spec()));
    }

    @PostMapping("/spec")
    public ApiResponse<Map<String, Object>> saveSpec(@PathVariable String id,
                                                     @RequestBody SpecRequest req) throws IOException {
        // Only saveSpec forwards confirmationId; the preview path takes the same request record
        // but ignores it.
        Map<String, Object> saved = documents.saveSpec(
                id, expectedVersion(req.expectedVersion()), req.spec(), req.confirmationId());
        // Copied into a new map so that adding the manifest does not change the map the service
        // returned, and so saved keys keep their order.
        Map<String, Object> out = new LinkedHashMap<>(saved);
        // The manifest is derived from the saved result, so it reflects the version the service
        // actually stored.
        out.put("manifest", documents.manifestOf(saved));
        return ApiResponse.ok(out);
    }

    @PostMapping("/evaluations")
    public ApiResponse<Map<String, Object>> evaluate(@PathVariable String id,
                                                     @RequestBody EvaluationRequest req)
            throws IOException {
        // Unlike expectedVersion, zero is rejected here: the evaluation must name a real version,
        // 1 or higher.
        if (req.version() == null || req.version() <= 0) {
            throw new IllegalArgumentException("evaluation_version_required");
        }
        // The Integer is unwrapped only after the null check above, so intValue cannot throw.
        return ApiResponse.ok(documents.evaluate(id, req.version().intValue(), req.specHash()));
    }

    @GetMapping("/inspection")
    public ApiResponse<Map<String, Object>> inspection(@PathVariable String id)
            throws IOException {
        return ApiResponse.ok(documents.inspectionView(id));
    }

    public record SpecRequest(
            Long expectedVersion,
            Map<String, Object> spec,
            String confirmationId) {}

    public record EvaluationRequest(Integer version, String specHash) {}

    @PostMapping("/build")
    public ApiResponse<CadBuild> build(@PathVariable String id,
                                       @RequestBody BuildRequest req) throws IOException {
        return ApiResponse.ok(documents.requestBuild(id, expectedVersion(req.expectedVersion())));
    }

    @GetMapping("/build")
    public ApiResponse<CadBuild> currentBuild(@PathVariable String id) throws IOException {
        return ApiResponse.ok(documents.currentBuild(id));
    }

    @PostMapping("/build/{buildId}/claim")
    public ApiResponse<CadBuild> claim(@PathVariable String id, @PathVariable String buildId,
                                       @RequestBody HostRequest req) throws IOException {
        // The host request id ties later cancel, failure and publish calls to this claim.
        return ApiResponse.ok(documents.claim(id, buildId, req.hostRequestId()));
    }

    @PostMapping("/build/{buildId}/cancel")
    public ApiResponse<CadBuild> cancel(@PathVariable String id, @PathVariable String buildId,
                                        @RequestBody HostRequest req) throws IOException {
        // Cancel reuses the finish path with "cancelled" as both the state and the error text.
        return ApiResponse.ok(documents.finish(id, buildId, req.hostRequestId(),
                "cancelled", "cancelled"));
    }

    @PostMapping("/build/{buildId}/failure")
    public ApiResponse<CadBuild> failure(@PathVariable String id, @PathVariable String buildId,
                                         @RequestBody HostRequest req) throws IOException {
        // The failure text comes from the host's request body and may be null.
        return ApiResponse.ok(documents.finish(id, buildId, req.hostRequestId(),
                "failed", req.error()));
    }

    /**
     * Raw GLB upload: this mapping and saveRenderedModel share the same path and are told apart
     * only by the request Content-Type.
     */
    @PutMapping(value = "/model", consumes = "application/octet-stream")
    public ApiResponse<Map<String, Object>> saveModel(
            @PathVariable String id,
            @RequestParam Long expectedVersion,
            @RequestParam String buildId,
            @RequestParam String hostRequestId,
            @RequestParam String sourceHash,
            HttpServletRequest request) throws IOException {
        long version = expectedVersion(expectedVersion);
        // Bound before buffering: the declared length is checked first, then at
        // most one byte past the 64 MiB GLB limit is read.
        long declared = request.getContentLengthLong();
        // getContentLengthLong returns -1 when the length is unknown, so a chunked body passes
        // this check and is bounded by the capped read below instead.
        if (declared > 67108864L) {
            throw new IllegalArgumentException("geometry_invalid: GLB byte budget");
        }
        // Reads at most 67108865 bytes, one past the limit, so an oversized body is detected
        // without buffering all of it. A 70 MB chunked upload yields exactly 67108865 bytes and is
        // rejected below.
        byte[] glb = request.getInputStream().readNBytes(67108865);
        if (glb.length > 67108864) {
            throw new IllegalArgumentException("geometry_invalid: GLB byte budget");
        }
        return ApiResponse.ok(documents.publish(
                id, buildId, hostRequestId, sourceHash, version, glb));
    }

    @PutMapping(value = "/model", consumes = "multipart/form-data")
    public ApiResponse<Map<String, Object>> saveRenderedModel(
            @PathVariable String id,
            @RequestParam Long expectedVersion,
            @RequestParam String buildId,
            @RequestParam String hostRequestId,
            @RequestParam String sourceHash,
            @RequestParam MultipartFile glb,
            @RequestParam(required = false) MultipartFile isometric,
            @RequestParam(required = false) MultipartFile front,
            @RequestParam(required = false) MultipartFile top,
            @RequestParam(required = false) MultipartFile reference,
            @RequestParam(value = "raking-left", required = false) MultipartFile rakingLeft,
            @RequestParam(value = "raking-right", required = false) MultipartFile rakingRight,
            @RequestParam(required = false) String snapshotError,
            @RequestParam(required = false) MultipartFile printStl,
            @RequestParam(required = false) MultipartFile printThreeMf,
            @RequestParam(required = false) String printReport) throws IOException {
        // The multipart framework has already received the part, so this check bounds what is read
        // into memory and stored, not what was transferred.
        if (glb.getSize() > 67108864L) {
            throw new IllegalArgumentException("geometry_invalid: GLB byte budget");
        }
        // Insertion order is kept, so views reach the service in a fixed order: the standard views
        // first, then the optional ones.
        java.util.LinkedHashMap<String, byte[]> views = new java.util.LinkedHashMap<>();
        // Array order must match CadSnapshotService.VIEWS: index 0 is isometric, 1 is front and 2
        // is top, so reordering either side would store images under the wrong view name.
        MultipartFile[] images = { isometric, front, top };
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                // Each snapshot may be at most 1 MiB (1048576 bytes). One oversized image rejects
                // the whole upload, including the GLB.
                if (images[i].getSize() > 1048576L) {
                    throw new IllegalArgumentException("snapshot_byte_budget");
                }
                views.put(CadSnapshotService.VIEWS.get(i), images[i].getBytes());
            }
        }
        // These parts use fixed key names instead of VIEWS; names[i] pairs with optional[i] by
        // position.
        MultipartFile[] optional = { reference, rakingLeft, rakingRight };
        String[] names = { "reference", "raking-left", "raking-right" };
        for (int i = 0; i < optional.length; i++) {
            if (optional[i] != null) {
                if (optional[i].getSize() > 1048576L) {
                    throw new IllegalArgumentException("snapshot_byte_budget");
                }
                views.put(names[i], optional[i].getBytes());
            }
        }
        // Each print artifact has its own 64 MiB limit, checked before either file is read.
        if ((printStl != null && printStl.getSize() > 67108864L)
                || (printThreeMf != null
                    && printThreeMf.getSize() > 67108864L)) {
            throw new IllegalArgumentException("print_artifact_budget");
        }
        Map<String, Object> report = null;
        if (printReport != null) {
            // The 65536 limit counts UTF-16 characters, not bytes, and is checked before JSON
            // parsing.
            if (printReport.length() > 65536) {
                throw new IllegalArgumentException("print_report_budget");
            }
            // Malformed JSON throws a Jackson IOException rather than IllegalArgumentException, so
            // the invalid handler below does not turn it into a 400.
            report = PRINT_MAPPER.readValue(printReport, Map.class);
        }
        // Absent print files are passed as null rather than empty arrays.
        return ApiResponse.ok(documents.publish(
                id, buildId, hostRequestId, sourceHash, expectedVersion(expectedVersion),
                glb.getBytes(), views, snapshotError,
                printStl == null ? null : printStl.getBytes(),
                printThreeMf == null ? null : printThreeMf.getBytes(), report));
    }

    @GetMapping("/print-inspection")
    public ApiResponse<Map<String, Object>> printInspection(
            @PathVariable String id,
            @RequestParam(required = false) Integer version,
            @RequestParam(required = false) String evaluationId) throws IOException {
        // No extra items are passed, so the inspection uses only what the service has stored for
        // the version or evaluation.
        return ApiResponse.ok(documents.inspectPrint(
                id, version, List.of(), evaluationId));
    }

    @GetMapping("/print-receipt")
    public ApiResponse<Map<String, Object>> printReceipt(
            @PathVariable String id,
            @RequestParam String format,
            @RequestParam(required = false) Integer version,
            @RequestParam(defaultValue = "current") String scope,
            @RequestParam(required = false) String evaluationId) throws IOException {
        // scope defaults to "current" when omitted.
        return ApiResponse.ok(documents.exportPrint(
                id, version, format, scope, evaluationId));
    }

    @GetMapping("/print-artifact")
    public ResponseEntity<byte[]> printArtifact(
            @PathVariable String id,
            @RequestParam String format,
            @RequestParam(required = false) Integer version,
            @RequestParam(required = false) String scope,
            @RequestParam(required = false) String evaluationId) throws IOException {
        // With neither scope nor evaluationId given, the stored artifact for the requested version
        // is returned directly; a null version is left to the service to resolve.
        if (scope == null && evaluationId == null) {
            byte[] bytes = documents.readPrintArtifact(id, version, format);
            // Any format other than "stl" is labelled model/3mf.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_TYPE,
                            "stl".equals(format) ? "model/stl" : "model/3mf")
                    .body(bytes);
        }
        // Giving only an evaluationId routes through the receipt with scope "current".
        String resolvedScope = scope == null ? "current" : scope;
        Map<String, Object> receipt = documents.exportPrint(
                id, version, format, resolvedScope, evaluationId);
        // The receipt decides which version and evaluation apply, so the bytes read below match
        // the receipt and not the raw query parameters.
        int resolvedVersion = ((Number) receipt.get("version")).intValue();
        String resolvedEvaluationId = (String) receipt.get("evaluationId");
        byte[] bytes = documents.readPrintArtifact(id, resolvedVersion, format);
        // Only current scope is revalidated, and only after the bytes are read. The response is
        // built only if revalidation does not throw.
        if ("current".equals(resolvedScope)) {
            documents.revalidateCurrentPrint(
                    id, resolvedVersion, resolvedEvaluationId);
        }
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_TYPE,
                        "stl".equals(format) ? "model/stl" : "model/3mf")
                .body(bytes);
    }

    @PostMapping("/print-slice-receipt")
    public ApiResponse<Map<String, Object>> printSliceReceipt(
            @PathVariable String id,
            @RequestBody Map<String, Object> receipt) throws IOException {
        Object ev = receipt.get("expectedVersion");
        // Any JSON number is accepted and truncated by longValue, so 2.0 becomes 2; the whole
        // body, including expectedVersion, is passed on as the receipt.
        if (!(ev instanceof Number n)) {
            throw new IllegalArgumentException("expectedVersion is required");
        }
        return ApiResponse.ok(documents.addSliceReceipt(id, n.longValue(), receipt));
    }

    @PostMapping(value = "/references", consumes = "multipart/form-data")
    public ApiResponse<Map<String, Object>> importReference(
            @PathVariable String id,
            @RequestParam MultipartFile file,
            @RequestParam Long expectedVersion) throws IOException {
        long version = expectedVersion(expectedVersion);
        // A declared size over 32 MiB (33554432 bytes) is rejected before the stream is opened.
        if (file.getSize() > 33554432L) {
            throw new IllegalArgumentException("reference_source_bytes_budget");
        }
        byte[] bytes;
        try (InputStream stream = file.getInputStream()) {
            // The capped read repeats the limit on the bytes actually delivered, reading one byte
            // past it to detect overflow without taking more.
            bytes = stream.readNBytes(33554433);
        }
        if (bytes.length > 33554432) {
            throw new IllegalArgumentException("reference_source_bytes_budget");
        }
        return ApiResponse.ok(documents.importReference(
                id, file.getOriginalFilename(), version, bytes));
    }

    @PostMapping("/references/{referenceId}/derive")
    public ApiResponse<Map<String, Object>> deriveReference(
            @PathVariable String id,
            @PathVariable String referenceId,
            @RequestBody Map<String, Object> request) throws IOException {
        Object version = request.get("expectedVersion");
        // Jackson binds JSON integers to Integer or Long, so fractional values such as 1.5 are
        // rejected here. Negative values are rejected by expectedVersion below.
        if (!(version instanceof Integer) && !(version instanceof Long)) {
            throw new IllegalArgumentException("expectedVersion must be a nonnegative integer");
        }
        // The version is removed from a copy so that the remaining keys are passed to the service
        // as derive options and the request map is left unchanged.
        Map<String, Object> options = new LinkedHashMap<>(request);
        options.remove("expectedVersion");
        return ApiResponse.ok(documents.deriveReference(
                id, referenceId, expectedVersion(((Number) version).longValue()), options));
    }

    @GetMapping("/references/{referenceId}")
    public ResponseEntity<byte[]> reference(@PathVariable String id,
                                            @PathVariable String referenceId)
            throws IOException {
        // The metadata lookup supplies the MIME type; an unknown referenceId becomes a 400 before
        // any bytes are read.
        CadDocumentService.CadReference reference = documents.references(id).stream()
                .filter(r -> r.id().equals(referenceId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("reference_unavailable"));
        byte[] bytes = documents.readReference(id, referenceId);
        // The stored MIME type is parsed as given, and nosniff tells browsers to honour it rather
        // than guess from the content.
        return ResponseEntity.ok().contentType(MediaType.parseMediaType(reference.mimeType()))
                .header("X-Content-Type-Options", "nosniff").body(bytes);
    }

    @PostMapping("/import")
    public ApiResponse<Map<String, Object>> importAsset(@PathVariable String id,
                                                        @RequestParam MultipartFile file,
                                                        @RequestParam long expectedVersion)
            throws IOException {
        // Reject oversized uploads before reading them into memory.
        if (file.getSize() > 67108864L) {
            // Unlike the other endpoints, expectedVersion here is a primitive bound directly and
            // skips the nonnegative check, and the accepted file is read whole with getBytes.
            throw new IllegalArgumentException("Import byte budget exceeded (64 MiB)");
        }
        return ApiResponse.ok(documents.importAsset(
                id, file.getOriginalFilename(), expectedVersion, file.getBytes()));
    }

    /**
     * A missing version is passed as null for the service to resolve.
     */
    @GetMapping("/model.glb")
    public ResponseEntity<byte[]> model(@PathVariable String id,
                                        @RequestParam(required = false) Integer version)
            throws IOException {
        // Explicit GLB content type rather than leaving it to the client.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_TYPE, "model/gltf-binary")
                .body(documents.readModel(id, version));
    }

    /**
     * Single-field bodies so that an expected version can travel in JSON and be checked for
     * presence.
     */
    public record RestoreRequest(Long expectedVersion) {}
    public record BuildRequest(Long expectedVersion) {}
    /**
     * Shared by claim, cancel and failure; error is read only by failure.
     */
    public record HostRequest(String hostRequestId, String error) {}

    @PostMapping("/versions/{version}/restore")
    public ApiResponse<Map<String, Object>> restore(@PathVariable String id,
                                                    @PathVariable long version,
                                                    @RequestBody RestoreRequest req)
            throws IOException {
        // The path names the version to restore; the body's expectedVersion guards against
        // restoring over a newer revision.
        return ApiResponse.ok(documents.restoreVersion(
                id, version, expectedVersion(req.expectedVersion())));
    }

    /**
     * Zero is allowed here, unlike evaluation versions; both null and negative values fail with
     * the same message.
     */
    private static long expectedVersion(Long value) {
        if (value == null || value < 0L) {
            throw new IllegalArgumentException("expectedVersion is required and must be nonnegative");
        }
        return value;
    }

    /**
     * Declared in this controller, so it handles conflicts only from these endpoints; the
     * exception message follows the revision_conflict prefix.
     */
    @ExceptionHandler(AigcProjectService.VersionConflictException.class)
    public ResponseEntity<ApiResponse<Object>> conflict(AigcProjectService.VersionConflictException e) {
        return ResponseEntity.status(409)
                .body(ApiResponse.error("revision_conflict: " + e.getMessage()));
    }

    /**
     * Budget and validation failures above all throw IllegalArgumentException, so their message
     * codes reach the client as 400 error bodies.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ApiResponse<Object>> invalid(IllegalArgumentException e) {
        return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
    }
}
