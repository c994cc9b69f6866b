/*
 * Exposes one image-grading project, addressed by the id path segment, as HTTP endpoints. Each
 * endpoint fills in defaults or rejects bad request fields, then makes a single call into
 * ImageGradeDocumentService and wraps the returned map in ApiResponse.ok. Read-only calls such as
 * previews, analysis, planning, snapshots and verification carry no version. Most state-changing
 * calls pass their expectedVersion through the private expectedVersion helper, which requires it
 * to be present and non-negative. Uploads are read fully into memory under a fixed byte cap, and
 * the two local exception handlers turn conflicts into 409 and other argument errors into 400.
 */
package com.mivelor.server.aigc;

import com.mivelor.server.dto.ApiResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * All routes nest under one project id. Spring applies the exception handlers declared in this
 * class only to requests served by this controller.
 */
@RestController
@RequestMapping("/api/v1/aigc/image-grade/projects/{id}")
public class ImageGradeController {
	/**
	 * The only collaborator and the only field. Any version check beyond the non-negative test
	 * done here happens inside the service.
	 */
	private final ImageGradeDocumentService documents;

	/**
	 * Request bodies use boxed fields, so a field left out of the JSON arrives as null. The
	 * endpoints, not the records, turn those nulls into defaults or rejections; here a null source
	 * becomes "user".
	 */
	public record AdjustmentsRequest(Long expectedVersion, Map<String, Object> adjustments, String source) {
	}

	/**
	 * A null maxEdge becomes 2048 in the preview endpoint.
	 */
	public record PreviewRequest(Map<String, Object> adjustments, Integer maxEdge) {
	}

	/**
	 * The candidate list is forwarded unchanged, including when it is null or empty.
	 */
	public record CandidatesRequest(Long expectedVersion, List<ImageGradeDocumentService.CandidateRequest> candidates) {
	}

	public record UpgradeCandidatesRequest(Long expectedVersion, List<String> candidateIds) {
	}

	/**
	 * Shared by candidate apply and version restore, whose target ids come from the path rather
	 * than the body.
	 */
	public record VersionRequest(Long expectedVersion) {
	}

	/**
	 * Null fields become jpeg format, quality 0.92, maxEdge 0 and source "user" in the export
	 * endpoint.
	 */
	public record ExportRequest(Long expectedVersion, String format, Double quality, Integer maxEdge) {
	}

	/**
	 * Only maxEdge gets a default, 1024. Targets, crop and difference reach the service as sent.
	 */
	public record SnapshotRequest(List<String> targets, ImageGradeCrop crop, Integer maxEdge, String difference) {
	}

	/**
	 * Shared by both verification endpoints. The applied variant never reads candidateId.
	 */
	public record VerificationRequest(
			String candidateId,
			String difference,
			ImageGradeCrop crop,
			Integer maxEdge) {
	}
	/**
	 * Regions stay as raw maps, so their shape is checked by the service, not by deserialization.
	 */
	public record RegionProposalsRequest(Long expectedVersion, List<Map<String, Object>> regions) {
	}

	/**
	 * Confirm and discard both send only the version; the region id travels in the path.
	 */
	public record RegionProposalRequest(Long expectedVersion) {
	}

	/**
	 * The crop and mask pair and the source-prefixed pair are forwarded as separate arguments, in
	 * that order; a null strength becomes 0.65.
	 */
	public record ReferenceMatchRequest(
			String referenceHash,
			Double strength,
			ImageGradeCrop crop,
			String maskHash,
			ImageGradeCrop sourceCrop,
			String sourceMaskHash) {
	}

	public record ReferenceCompareRequest(
			String referenceHash,
			String candidateId,
			ImageGradeCrop crop,
			String maskHash,
			ImageGradeCrop sourceCrop,
			String sourceMaskHash) {
	}

	public record ReferenceRegionRequest(
			String referenceHash,
			ImageGradeCrop crop,
			String maskHash) {
	}

	/**
	 * Planning names a candidate and takes no version. The calibrate body below drops the
	 * candidate and adds expectedVersion and maxRounds.
	 */
	public record CalibrationPlanRequest(
			String referenceHash,
			String candidateId,
			ImageGradeCalibrationIntent intent,
			Double strength,
			ImageGradeCrop crop,
			String maskHash,
			ImageGradeCrop sourceCrop,
			String sourceMaskHash) {
	}

	/**
	 * A null maxRounds becomes 3 and a null strength becomes 0.65 in the calibrate endpoint.
	 */
	public record CalibrateRequest(
			Long expectedVersion,
			String referenceHash,
			ImageGradeCalibrationIntent intent,
			Double strength,
			ImageGradeCrop crop,
			String maskHash,
			ImageGradeCrop sourceCrop,
			String sourceMaskHash,
			Integer maxRounds) {
	}

	/**
	 * A null skinPreserve means true, so only an explicit false turns it off.
	 */
	public record DeriveLutRequest(
			Long expectedVersion,
			String referenceHash,
			Double strength,
			Boolean skinPreserve,
			ImageGradeCrop crop,
			String maskHash,
			ImageGradeCrop sourceCrop,
			String sourceMaskHash) {
	}

	/**
	 * Every field, null or not, is forwarded to triage unchanged.
	 */
	public record TriageRequest(
			String candidateId,
			ImageGradeCalibrationIntent intent,
			ImageGradeCrop sourceCrop,
			String sourceMaskHash) {
	}

	/**
	 * The three target values are mandatory at the endpoint. The luminance bounds, feather and
	 * crop may be null and are passed on as null.
	 */
	public record ColorizeRequest(
			String candidateId,
			String maskId,
			String maskHash,
			Double luminanceMinimum,
			Double luminanceMaximum,
			Double feather,
			Double targetHue,
			Double targetChroma,
			Double targetLightness,
			ImageGradeCrop sourceCrop) {
	}

	/**
	 * Adds a mandatory expectedVersion, maxRounds defaulting to 3, and an optional goalId to the
	 * planning fields.
	 */
	public record ColorizeExecuteRequest(
			Long expectedVersion,
			String candidateId,
			String maskId,
			String maskHash,
			Double luminanceMinimum,
			Double luminanceMaximum,
			Double feather,
			Double targetHue,
			Double targetChroma,
			Double targetLightness,
			ImageGradeCrop sourceCrop,
			Integer maxRounds,
			String goalId) {
	}

	/**
	 * Shared by graph preview and graph commit. Preview reads only editGraph and maxEdge; commit
	 * reads expectedVersion, editGraph and source.
	 */
	public record GraphRequest(Long expectedVersion, Map<String, Object> editGraph, String source, Integer maxEdge) {
	}

	/**
	 * A null channel becomes "all".
	 */
	public record ClippingOverlayRequest(Map<String, Object> editGraph, Integer maxEdge, String channel) {
	}

	/**
	 * A null maxEdge becomes 4096 here, twice the preview default.
	 */
	public record RegionRequest(Map<String, Object> editGraph, ImageGradeCrop crop, Integer maxEdge) {
	}

	/**
	 * Sampling takes no size limit, only the graph and crop.
	 */
	public record SampleRequest(Map<String, Object> editGraph, ImageGradeCrop crop) {
	}

	/**
	 * operationId is forwarded as sent, null included.
	 */
	public record SelectionOverlayRequest(Map<String, Object> editGraph, String operationId, Integer maxEdge) {
	}

	/**
	 * Filled by constructor injection. The field is final, so the controller cannot be rebound to
	 * another service.
	 */
	public ImageGradeController(ImageGradeDocumentService documents) {
		this.documents = documents;
	}

	@GetMapping("/document")
	public ApiResponse<Map<String, Object>> document(@PathVariable String id) throws IOException {
		// Returns the service's map for the project as is.
		return ApiResponse.ok(documents.get(id));
	}

	@GetMapping("/capabilities")
	public ApiResponse<Map<String, Object>> capabilities(@PathVariable String id) throws IOException {
		// The lookup result is discarded. It runs only so any exception the per-project get throws
		// ends the request before the project-independent capabilities are returned.
		documents.get(id);
		return ApiResponse.ok(documents.capabilities());
	}

	@PostMapping(value = "/original", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	public ApiResponse<Map<String, Object>> original(
			@PathVariable String id,
			@RequestParam MultipartFile file,
			@RequestParam Long expectedVersion) throws IOException {
		// Arguments are evaluated left to right, so an invalid expectedVersion is rejected before
		// bytes(file) reads the upload into memory.
		return ApiResponse.ok(documents.importOriginal(
				id,
				file.getOriginalFilename(),
				expectedVersion(expectedVersion),
				bytes(file)));
	}

	@PostMapping(value = "/replace-original", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	public ApiResponse<Map<String, Object>> replaceOriginal(
			@PathVariable String id,
			@RequestParam MultipartFile file,
			@RequestParam Long expectedVersion) throws IOException {
		// Same shape and byte budget as the first import; only the service method differs.
		return ApiResponse.ok(documents.replaceOriginal(
				id,
				file.getOriginalFilename(),
				expectedVersion(expectedVersion),
				bytes(file)));
	}

	@PostMapping("/preview")
	public ApiResponse<Map<String, Object>> preview(
			@PathVariable String id,
			@RequestBody PreviewRequest request) throws IOException {
		// No version is checked, and the adjustments are parsed before the service is called, so a
		// parse failure stops the request first.
		return ApiResponse.ok(documents.preview(
				id,
				ImageGradeAdjustments.from(request.adjustments()),
				request.maxEdge() == null ? 2048 : request.maxEdge()));
	}

	@PostMapping("/adjustments")
	public ApiResponse<Map<String, Object>> adjustments(
			@PathVariable String id,
			@RequestBody AdjustmentsRequest request) throws IOException {
		// Commits adjustments under the caller's version; an absent source is recorded as "user".
		return ApiResponse.ok(documents.applyAdjustments(
				id,
				expectedVersion(request.expectedVersion()),
				ImageGradeAdjustments.from(request.adjustments()),
				request.source() == null ? "user" : request.source()));
	}

	@PostMapping("/graph/preview")
	public ApiResponse<Map<String, Object>> previewGraph(
			@PathVariable String id,
			@RequestBody GraphRequest request) throws IOException {
		// Each graph endpoint parses the edit graph with the same neutral adjustments argument, so
		// a previewed graph and a committed graph go through identical parsing.
		return ApiResponse.ok(documents.previewGraph(
				id,
				ImageGradeEditGraph.from(request.editGraph(), ImageGradeAdjustments.neutral()),
				request.maxEdge() == null ? 2048 : request.maxEdge()));
	}

	@PostMapping("/graph")
	public ApiResponse<Map<String, Object>> graph(
			@PathVariable String id,
			@RequestBody GraphRequest request) throws IOException {
		// Unlike preview, maxEdge is ignored and the version is validated.
		return ApiResponse.ok(documents.applyGraph(
				id,
				expectedVersion(request.expectedVersion()),
				ImageGradeEditGraph.from(request.editGraph(), ImageGradeAdjustments.neutral()),
				request.source() == null ? "user" : request.source()));
	}

	@PostMapping("/graph/clipping-overlay")
	public ApiResponse<Map<String, Object>> clippingOverlay(
			@PathVariable String id,
			@RequestBody ClippingOverlayRequest request) throws IOException {
		// Defaults: maxEdge 2048 and channel "all".
		return ApiResponse.ok(documents.clippingOverlay(
				id,
				ImageGradeEditGraph.from(request.editGraph(), ImageGradeAdjustments.neutral()),
				request.maxEdge() == null ? 2048 : request.maxEdge(),
				request.channel() == null ? "all" : request.channel()));
	}

	@PostMapping("/graph/region")
	public ApiResponse<Map<String, Object>> region(
			@PathVariable String id,
			@RequestBody RegionRequest request) throws IOException {
		// The crop is passed as is; maxEdge defaults to 4096.
		return ApiResponse.ok(documents.regionPreview(
				id,
				ImageGradeEditGraph.from(request.editGraph(), ImageGradeAdjustments.neutral()),
				request.crop(),
				request.maxEdge() == null ? 4096 : request.maxEdge()));
	}

	@PostMapping("/graph/sample")
	public ApiResponse<Map<String, Object>> sample(
			@PathVariable String id,
			@RequestBody SampleRequest request) throws IOException {
		// Samples the crop under the supplied graph without any size limit.
		return ApiResponse.ok(documents.sampleRegion(
				id,
				ImageGradeEditGraph.from(request.editGraph(), ImageGradeAdjustments.neutral()),
				request.crop()));
	}

	@PostMapping("/graph/selection-overlay")
	public ApiResponse<Map<String, Object>> selectionOverlay(
			@PathVariable String id,
			@RequestBody SelectionOverlayRequest request) throws IOException {
		return ApiResponse.ok(documents.selectionOverlay(
				id,
				ImageGradeEditGraph.from(request.editGraph(), ImageGradeAdjustments.neutral()),
				request.operationId(),
				request.maxEdge() == null ? 2048 : request.maxEdge()));
	}

	@GetMapping("/presets")
	public ApiResponse<List<Map<String, Object>>> presets(@PathVariable String id) throws IOException {
		// The same discarded lookup as capabilities; presets themselves take no project argument.
		documents.get(id);
		return ApiResponse.ok(documents.presets());
	}

	@GetMapping("/reference-initial")
	public ApiResponse<Map<String, Object>> referenceInitial(
			@PathVariable String id,
			@RequestParam String referenceHash) throws IOException {
		// The reference is named by a query parameter holding its hash.
		return ApiResponse.ok(documents.referenceInitial(id, referenceHash));
	}

	@GetMapping("/reference-style")
	public ApiResponse<Map<String, Object>> analyzeReference(
			@PathVariable String id,
			@RequestParam String referenceHash) throws IOException {
		// The whole-reference analysis; the POST below calls an overload that adds a crop and
		// mask.
		return ApiResponse.ok(documents.analyzeReference(id, referenceHash));
	}

	@PostMapping("/reference-style/region")
	public ApiResponse<Map<String, Object>> analyzeReferenceRegion(
			@PathVariable String id,
			@RequestBody ReferenceRegionRequest request) throws IOException {
		// A null crop or mask hash is passed on unchanged.
		return ApiResponse.ok(documents.analyzeReference(
				id,
				request.referenceHash(),
				request.crop(),
				request.maskHash()));
	}

	@PostMapping("/reference-style/match")
	public ApiResponse<Map<String, Object>> matchReference(
			@PathVariable String id,
			@RequestBody ReferenceMatchRequest request) throws IOException {
		// Strength falls back to 0.65, the default shared by the other reference and calibration
		// endpoints.
		return ApiResponse.ok(documents.matchReference(
				id,
				request.referenceHash(),
				request.strength() == null ? 0.65d : request.strength(),
				request.crop(),
				request.maskHash(),
				request.sourceCrop(),
				request.sourceMaskHash()));
	}

	@PostMapping("/reference-style/compare")
	public ApiResponse<Map<String, Object>> compareReference(
			@PathVariable String id,
			@RequestBody ReferenceCompareRequest request) throws IOException {
		return ApiResponse.ok(documents.compareReference(
				id,
				request.referenceHash(),
				request.candidateId(),
				request.crop(),
				request.maskHash(),
				request.sourceCrop(),
				request.sourceMaskHash()));
	}

	@PostMapping("/reference-style/derive-lut")
	public ApiResponse<Map<String, Object>> deriveReferenceLut(
			@PathVariable String id,
			@RequestBody DeriveLutRequest request) throws IOException {
		// For skinPreserve, null gives true, true gives true and false gives false, because of the
		// short-circuit or.
		return ApiResponse.ok(documents.deriveReferenceLut(
				id,
				expectedVersion(request.expectedVersion()),
				request.referenceHash(),
				request.strength() == null ? 0.65d : request.strength(),
				request.skinPreserve() == null || request.skinPreserve(),
				request.crop(),
				request.maskHash(),
				request.sourceCrop(),
				request.sourceMaskHash()));
	}

	@PostMapping("/triage")
	public ApiResponse<Map<String, Object>> triage(
			@PathVariable String id,
			@RequestBody TriageRequest request) throws IOException {
		// No version and no defaults, so nulls reach the service.
		return ApiResponse.ok(documents.triage(
				id,
				request.candidateId(),
				request.intent(),
				request.sourceCrop(),
				request.sourceMaskHash()));
	}

	@PostMapping("/colorize/plan")
	public ApiResponse<Map<String, Object>> planColorize(
			@PathVariable String id,
			@RequestBody ColorizeRequest request) throws IOException {
		// Any one missing target component rejects the plan with colorize_target_invalid, which
		// the handler below maps to 400.
		if (request.targetHue() == null || request.targetChroma() == null
				|| request.targetLightness() == null) {
			throw new IllegalArgumentException("colorize_target_invalid");
		}
		return ApiResponse.ok(documents.planColorize(
				id,
				request.candidateId(),
				request.maskId(),
				request.maskHash(),
				request.luminanceMinimum(),
				request.luminanceMaximum(),
				request.feather(),
				request.targetHue(),
				request.targetChroma(),
				request.targetLightness(),
				request.sourceCrop()));
	}

	@PostMapping("/colorize/execute")
	public ApiResponse<Map<String, Object>> colorize(
			@PathVariable String id,
			@RequestBody ColorizeExecuteRequest request) throws IOException {
		// A missing expectedVersion reports the same colorize_target_invalid code as a missing
		// target, so both give 400 with that message.
		if (request.expectedVersion() == null || request.targetHue() == null
				|| request.targetChroma() == null || request.targetLightness() == null) {
			throw new IllegalArgumentException("colorize_target_invalid");
		}
		// The version is passed directly rather than through the helper. The source is fixed to
		// "api" instead of the "user" used by other commits, and a null maxRounds becomes 3.
		return ApiResponse.ok(documents.colorize(
				id,
				request.expectedVersion(),
				request.candidateId(),
				request.maskId(),
				request.maskHash(),
				request.luminanceMinimum(),
				request.luminanceMaximum(),
				request.feather(),
				request.targetHue(),
				request.targetChroma(),
				request.targetLightness(),
				request.sourceCrop(),
				request.maxRounds() == null ? 3 : request.maxRounds(),
				request.goalId(),
				"api"));
	}

	@PostMapping("/calibration/plan")
	public ApiResponse<Map<String, Object>> planCalibration(
			@PathVariable String id,
			@RequestBody CalibrationPlanRequest request) throws IOException {
		// Planning takes no version; only strength is defaulted.
		return ApiResponse.ok(documents.planCalibration(
				id,
				request.referenceHash(),
				request.candidateId(),
				request.intent(),
				request.strength() == null ? 0.65d : request.strength(),
				request.crop(),
				request.maskHash(),
				request.sourceCrop(),
				request.sourceMaskHash()));
	}

	@PostMapping("/calibration/calibrate")
	public ApiResponse<Map<String, Object>> calibrate(
			@PathVariable String id,
			@RequestBody CalibrateRequest request) throws IOException {
		// A null maxRounds becomes 3 and a null strength becomes 0.65.
		return ApiResponse.ok(documents.calibrate(
				id,
				expectedVersion(request.expectedVersion()),
				request.referenceHash(),
				request.intent(),
				request.strength() == null ? 0.65d : request.strength(),
				request.crop(),
				request.maskHash(),
				request.sourceCrop(),
				request.sourceMaskHash(),
				request.maxRounds() == null ? 3 : request.maxRounds()));
	}

	@GetMapping("/analysis")
	public ApiResponse<Map<String, Object>> analysis(
			@PathVariable String id,
			@RequestParam(required = false) String candidateId) throws IOException {
		// candidateId is optional and arrives as null when omitted.
		return ApiResponse.ok(documents.analysis(id, candidateId));
	}

	@PostMapping("/candidates")
	public ApiResponse<Map<String, Object>> candidates(
			@PathVariable String id,
			@RequestBody CandidatesRequest request) throws IOException {
		// Creates candidates against the caller's version.
		return ApiResponse.ok(documents.createCandidates(
				id,
				expectedVersion(request.expectedVersion()),
				request.candidates()));
	}

	@PostMapping("/candidates/upgrade")
	public ApiResponse<Map<String, Object>> upgradeCandidates(
			@PathVariable String id,
			@RequestBody UpgradeCandidatesRequest request) throws IOException {
		// The id list is forwarded unchanged.
		return ApiResponse.ok(documents.upgradeCandidates(
				id,
				expectedVersion(request.expectedVersion()),
				request.candidateIds()));
	}

	@PostMapping("/candidates/{candidateId}/apply")
	public ApiResponse<Map<String, Object>> applyCandidate(
			@PathVariable String id,
			@PathVariable String candidateId,
			@RequestBody VersionRequest request) throws IOException {
		// The candidate id comes from the path; the body carries only the version.
		return ApiResponse.ok(documents.applyCandidate(
				id,
				expectedVersion(request.expectedVersion()),
				candidateId));
	}

	@PostMapping("/versions/{versionId}/restore")
	public ApiResponse<Map<String, Object>> restore(
			@PathVariable String id,
			@PathVariable String versionId,
			@RequestBody VersionRequest request) throws IOException {
		// Restores the version named in the path against the current expected version.
		return ApiResponse.ok(documents.restoreVersion(
				id,
				expectedVersion(request.expectedVersion()),
				versionId));
	}

	@PostMapping(value = "/references", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	public ApiResponse<Map<String, Object>> reference(
			@PathVariable String id,
			@RequestParam MultipartFile file,
			@RequestParam Long expectedVersion) throws IOException {
		// References share the image byte budget.
		return ApiResponse.ok(documents.importReference(
				id,
				file.getOriginalFilename(),
				expectedVersion(expectedVersion),
				bytes(file)));
	}

	@PostMapping(value = "/masks", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	public ApiResponse<Map<String, Object>> mask(
			@PathVariable String id,
			@RequestParam MultipartFile file,
			@RequestParam Long expectedVersion) throws IOException {
		// Masks use the same image byte budget as originals and references.
		return ApiResponse.ok(documents.importMask(
				id,
				file.getOriginalFilename(),
				expectedVersion(expectedVersion),
				bytes(file)));
	}

	@PostMapping(value = "/luts", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	public ApiResponse<Map<String, Object>> lut(
			@PathVariable String id,
			@RequestParam MultipartFile file,
			@RequestParam Long expectedVersion) throws IOException {
		// LUT files go through lutBytes, whose cap is smaller than the image cap.
		return ApiResponse.ok(documents.importLut(
				id,
				file.getOriginalFilename(),
				expectedVersion(expectedVersion),
				lutBytes(file)));
	}

	@PostMapping("/region-proposals")
	public ApiResponse<Map<String, Object>> proposeRegions(
			@PathVariable String id,
			@RequestBody RegionProposalsRequest request) throws IOException {
		// Stages region proposals under the caller's version.
		return ApiResponse.ok(documents.proposeRegions(
				id,
				expectedVersion(request.expectedVersion()),
				request.regions()));
	}

	@PostMapping("/region-proposals/raster")
	public ApiResponse<Map<String, Object>> proposeRasterMask(
			@PathVariable String id,
			@RequestBody ImageGradeDocumentService.RasterProposalRequest request) throws IOException {
		// The body is the service's own record type, passed whole; no version is validated at this
		// layer.
		return ApiResponse.ok(documents.proposeRasterMask(id, request));
	}

	@PostMapping("/region-proposals/{regionId}/confirm")
	public ApiResponse<Map<String, Object>> confirmRegionProposal(
			@PathVariable String id,
			@PathVariable String regionId,
			@RequestBody RegionProposalRequest request) throws IOException {
		// Confirm and discard differ only in the service method called.
		return ApiResponse.ok(documents.confirmRegionProposal(
				id,
				expectedVersion(request.expectedVersion()),
				regionId));
	}

	@PostMapping("/region-proposals/{regionId}/discard")
	public ApiResponse<Map<String, Object>> discardRegionProposal(
			@PathVariable String id,
			@PathVariable String regionId,
			@RequestBody RegionProposalRequest request) throws IOException {
		return ApiResponse.ok(documents.discardRegionProposal(
				id,
				expectedVersion(request.expectedVersion()),
				regionId));
	}

	@PostMapping("/snapshot")
	public ApiResponse<Map<String, Object>> snapshot(
			@PathVariable String id,
			@RequestBody SnapshotRequest request) throws IOException {
		// Snapshots default to maxEdge 1024, half the preview default.
		return ApiResponse.ok(documents.snapshot(
				id,
				request.targets(),
				request.crop(),
				request.maxEdge() == null ? 1024 : request.maxEdge(),
				request.difference()));
	}

	@PostMapping("/verification/candidate")
	public ApiResponse<Map<String, Object>> verifyCandidate(
			@PathVariable String id,
			@RequestBody VerificationRequest request) throws IOException {
		// Verification also defaults maxEdge to 1024.
		return ApiResponse.ok(documents.verifyCandidate(
				id,
				request.candidateId(),
				request.difference(),
				request.crop(),
				request.maxEdge() == null ? 1024 : request.maxEdge()));
	}

	@PostMapping("/verification/applied")
	public ApiResponse<Map<String, Object>> verifyApplied(
			@PathVariable String id,
			@RequestBody VerificationRequest request) throws IOException {
		// candidateId from the shared request is not passed here.
		return ApiResponse.ok(documents.verifyApplied(
				id,
				request.difference(),
				request.crop(),
				request.maxEdge() == null ? 1024 : request.maxEdge()));
	}

	@PostMapping("/export")
	public ApiResponse<Map<String, Object>> export(
			@PathVariable String id,
			@RequestBody ExportRequest request) throws IOException {
		// maxEdge defaults to 0 rather than the preview sizes, and the export is recorded with
		// source "user".
		return ApiResponse.ok(documents.export(
				id,
				expectedVersion(request.expectedVersion()),
				request.format() == null ? "jpeg" : request.format(),
				request.quality() == null ? 0.92d : request.quality(),
				request.maxEdge() == null ? 0 : request.maxEdge(),
				"user"));
	}

	/**
	 * The regex limits folder to five names, so any other folder value does not match this route.
	 */
	@GetMapping("/{folder:renders|references|exports|masks|luts}/{hash}")
	public ResponseEntity<byte[]> artifact(
			@PathVariable String id,
			@PathVariable String folder,
			@PathVariable String hash) throws IOException {
		// The service resolves the stored bytes and their MIME type from project, folder and hash.
		ImageGradeDocumentService.Artifact artifact = documents.readArtifact(
				id,
				folder,
				hash);
		// The content type comes from the stored artifact. The nosniff header tells browsers to
		// use that type instead of guessing one from the bytes.
		return ResponseEntity.ok()
				.contentType(MediaType.parseMediaType(artifact.mimeType()))
				.header("X-Content-Type-Options", "nosniff")
				.body(artifact.bytes());
	}

	/**
	 * Rejects null and negatives; for example 0 passes, while -1 fails with
	 * expectedVersion_invalid and a 400.
	 */
	private static long expectedVersion(Long value) {
		if (value == null || value < 0) {
			throw new IllegalArgumentException("expectedVersion_invalid");
		}
		return value;
	}

	private static byte[] bytes(MultipartFile file) throws IOException {
		// The declared size is checked first; 104857600 is 100 × 1024 × 1024 bytes.
		if (file == null || file.isEmpty()
				|| file.getSize() > 104857600L) {
			throw new IllegalArgumentException("image_bytes_budget");
		}
		// Try-with-resources closes the upload stream on both the success and the throw paths.
		try (InputStream stream = file.getInputStream()) {
			// One byte past the limit reveals an oversized stream.
			byte[] bytes = stream.readNBytes(
					104857601);
			// A file of exactly 104857600 bytes passes, while one of 104857601 bytes fills the
			// read buffer and is rejected even if the declared size was smaller.
			if (bytes.length > 104857600) {
				throw new IllegalArgumentException("image_bytes_budget");
			}
			return bytes;
		}
	}

	/**
	 * The LUT cap is 33554432, which is 32 × 1024 × 1024 bytes, with the same empty and null
	 * checks as the image budget.
	 */
	private static byte[] lutBytes(MultipartFile file) throws IOException {
		if (file == null || file.isEmpty()
				|| file.getSize() > 33554432L) {
			throw new IllegalArgumentException("display_lut_bytes_budget");
		}
		try (InputStream stream = file.getInputStream()) {
			// Reading one byte past the cap detects an oversized stream, as in the image reader.
			byte[] bytes = stream.readNBytes(
					33554433);
			if (bytes.length > 33554432) {
				throw new IllegalArgumentException(
						"display_lut_bytes_budget");
			}
			return bytes;
		}
	}

	/**
	 * Version conflicts become 409, with the exception message appended after "revision_conflict:
	 * ".
	 */
	@ExceptionHandler(AigcProjectService.VersionConflictException.class)
	public ResponseEntity<ApiResponse<Object>> conflict(
			AigcProjectService.VersionConflictException exception) {
		return ResponseEntity.status(409)
				.body(ApiResponse.error("revision_conflict: "
						+ exception.getMessage()));
	}

	@ExceptionHandler(IllegalArgumentException.class)
	public ResponseEntity<ApiResponse<Object>> invalid(
			IllegalArgumentException exception) {
		// For example, a message of "candidate_stale: x" gives 409, while
		// "expectedVersion_invalid" or a null message gives 400. The null test keeps startsWith
		// from being called on null.
		int status = exception.getMessage() != null
				&& exception.getMessage().startsWith("candidate_stale") ? 409 : 400;
		return ResponseEntity.status(status)
				.body(ApiResponse.error(exception.getMessage()));
	}
}
