/*
 * Manages image-grade projects that live inside generic AIGC projects. Each project's imageGrade
 * document holds an imported original with its working render, a canonical version and version
 * history, reviewable candidates, references, mask and LUT artifacts, region proposals and the
 * last export. Read paths load the project through get, pick the canonical entry or a candidate,
 * and measure its persisted render or a cropped or masked region of it. Write paths check the
 * caller's documentVersion with checked, render before writing through scopedRender, then commit
 * with projects.mutateImageGrade and re-check their preconditions on the disk copy inside the
 * callback. Binary artifacts are stored under image-grade folders, named by SHA-256 hex and
 * hash-verified on every read. Colorize and calibrate wrap these steps in short
 * render-measure-adjust loops that end in ordinary candidates.
 */
package com.mivelor.server.aigc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.mivelor.server.workspace.WorkspaceService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.springframework.stereotype.Service;

/**
 * Spring singleton. Apart from the injected services, the only state it owns is the snapshot
 * cache, so concurrent requests share cached snapshot results.
 */
@Service
public class ImageGradeDocumentService {
    /**
     * Upper bound on projects per batchApplyPreset call. A list of 17 targets is refused before
     * any project is read.
     */
    public static final int MAX_BATCH_TARGETS = 16;
    /**
     * Caller's description of one candidate: either a full editGraph or only the global
     * adjustments map, plus stage, optional parent candidate and provenance fields. Name length,
     * reason length and stage membership are checked later in parent, not here, so a record can be
     * built with an unknown stage.
     */
    public record CandidateRequest(
            String name, String reason, Map<String, Object> adjustments,
            Map<String, Object> editGraph, String stage, String parentCandidateId, String goalId,
            Boolean diagnostic, String origin
    ) {
        /**
         * Six-argument form, used by calibrate: no goal, not diagnostic, origin api.
         */
        public CandidateRequest(String name, String reason, Map<String, Object> adjustments,
                                Map<String, Object> editGraph, String stage, String parentCandidateId) {
            this(name, reason, adjustments, editGraph, stage, parentCandidateId, null, false, "api");
        }
        /**
         * Adjustments-only form: global stage, no edit graph and no parent.
         */
        public CandidateRequest(String name, String reason, Map<String, Object> adjustments) {
            this(name, reason, adjustments, null, "global", null);
        }
        /**
         * Fills defaults before the fields are assigned. A blank stage becomes global, a null
         * diagnostic becomes false and a blank origin becomes api. A goalId, when present, must be
         * 1 to 64 letters, digits, underscores or hyphens. The origin must be one of the three
         * listed values, so a value such as agent is rejected.
         */
        public CandidateRequest {
            stage = stage == null || stage.isBlank() ? "global" : stage;
            if (goalId != null && !goalId.matches("[A-Za-z0-9_-]{1,64}")) {
                throw new IllegalArgumentException("candidate_goal_invalid");
            }
            diagnostic = diagnostic != null && diagnostic;
            origin = origin == null || origin.isBlank() ? "api" : origin;
            if (!Set.of("api", "agent-run", "user-ui").contains(origin)) {
                throw new IllegalArgumentException("candidate_origin_invalid");
            }
        }
    }
    /**
     * Parameters for proposeRasterMask. The explicit canonical constructor fills defaults and
     * range-checks feather and maxEdge. The tolerances, crop and seeds are passed on to the
     * synthesizer without checks here.
     */
    public record RasterProposalRequest(
            Long expectedVersion, String candidateId, String label, ImageGradeCrop crop,
            List<ImageGradeRasterMaskSynthesizer.Point> positiveSeeds,
            List<ImageGradeRasterMaskSynthesizer.Point> negativeSeeds,
            Double tolerance, Double localTolerance, Double feather, Integer maxEdge
    ) {
        public RasterProposalRequest(Long expectedVersion, String candidateId, String label, ImageGradeCrop crop,
                                     List<ImageGradeRasterMaskSynthesizer.Point> positiveSeeds,
                                     List<ImageGradeRasterMaskSynthesizer.Point> negativeSeeds,
                                     Double tolerance, Double localTolerance, Double feather, Integer maxEdge) {
            // Missing positive seeds stay null, while missing negative seeds become an empty list.
            // Both lists are copied into unmodifiable lists, so later changes to the caller's list
            // do not reach the record. A null element inside either list makes List.copyOf throw.
            positiveSeeds = positiveSeeds == null ? null : List.copyOf(positiveSeeds);
            negativeSeeds = negativeSeeds == null ? List.of() : List.copyOf(negativeSeeds);
            // Defaults apply only to null values. maxEdge defaults to 2048, the top of the
            // accepted 64..2048 range, so an omitted size gives the largest allowed render.
            tolerance = tolerance == null ? 0.12 : tolerance;
            localTolerance = localTolerance == null ? 0.08 : localTolerance;
            feather = feather == null ? 0.003 : feather;
            maxEdge = maxEdge == null ? 2048 : maxEdge;
            // Feather must be finite and within 0..0.2, and maxEdge within 64..2048; feather 0.25
            // or maxEdge 4096 both raise raster_proposal_invalid. Double.isFinite also rejects
            // NaN, which both plain comparisons would let through because every comparison with
            // NaN is false.
            if (!Double.isFinite(feather) || feather < 0 || feather > 0.2
                    || maxEdge < 64 || maxEdge > 2048) {
                throw new IllegalArgumentException("raster_proposal_invalid");
            }
            this.expectedVersion = expectedVersion;
            this.candidateId = candidateId;
            this.label = label;
            this.crop = crop;
            this.positiveSeeds = positiveSeeds;
            this.negativeSeeds = negativeSeeds;
            this.tolerance = tolerance;
            this.localTolerance = localTolerance;
            this.feather = feather;
            this.maxEdge = maxEdge;
        }
    }
    /**
     * Bytes read back from the workspace, with the MIME type chosen by readArtifact.
     */
    public record Artifact(byte[] bytes, String mimeType) {}
    /**
     * One batch entry. A null expectedVersion means the project's documentVersion as read during
     * the batch is used.
     */
    public record BatchPresetTarget(String projectId, Long expectedVersion) {}

    /**
     * Shared mapper that writes map entries in sorted key order, so two equal maps built in
     * different insertion orders serialize identically. freezeExportState compares exports this
     * way, and verification hashes its identity map this way.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
    /**
     * Caps on the document lists. At 256 versions new versions are refused and restore replaces
     * the canonical instead. Candidates beyond 48 push out the oldest. References, LUTs and region
     * proposals past their caps are refused.
     */
    public static final int MAX_VERSIONS = 256;
    public static final int MAX_CANDIDATES = 48;
    public static final int MAX_REFERENCES = 8;
    public static final int MAX_LUTS = 16;
    public static final int MAX_REGION_PROPOSALS = 16;
    /**
     * Candidate stages in order. parent requires that a child's stage index is not lower than its
     * parent's, so a local candidate cannot have a finish-stage parent.
     */
    private static final List<String> STAGES = List.of("global", "local", "finish");

    private final AigcProjectService projects;
    private final WorkspaceService workspace;
    private final ImageGradeRenderEngine engine;
    private final ImageGradeSemanticMaskProvider semanticMasks;
    private final ImageGradeSourceImporter sourceImporter;
    /**
     * Memo of snapshot results, looked up with a key built from the project version, working
     * generation, contracts, target graphs, crop and size. Only the snapshot overloads use it.
     */
    private final ImageGradeSnapshotCache snapshots = new ImageGradeSnapshotCache(16);

    public ImageGradeDocumentService(AigcProjectService projects, WorkspaceService workspace,
                                     ImageGradeRenderEngine engine,
                                     ImageGradeSemanticMaskProvider semanticMasks,
                                     ImageGradeSourceImporter sourceImporter) {
        this.projects = projects;
        this.workspace = workspace;
        this.engine = engine;
        this.semanticMasks = semanticMasks;
        this.sourceImporter = sourceImporter;
    }

    /**
     * Starting document: there is no original or canonical entry yet, so canonical() raises
     * original_unavailable until importOriginal adopts the first version. Lists start as immutable
     * List.of values; writers always store a new list rather than appending to the existing one.
     */
    public static Map<String, Object> emptyDocument() {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("schemaVersion", 5);
        document.put("renderContract", "java-imageio-linear-srgb-hi16-v9");
        document.put("original", null);
        document.put("canonical", null);
        document.put("versions", List.of());
        document.put("candidates", List.of());
        document.put("references", List.of());
        document.put("maskArtifacts", List.of());
        document.put("lutArtifacts", List.of());
        document.put("regionProposals", List.of());
        document.put("lastExport", null);
        return document;
    }

    /**
     * Checks the id shape before touching storage, then accepts only projects whose type is
     * image-grade. A missing project and a project of another type give the same not-found error.
     * Most public paths pass through here first, so the pattern also constrains the id inside the
     * workspace paths built from it later.
     */
    public Map<String, Object> get(String id) throws IOException {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("image_grade_project_invalid");
        }
        Map<String, Object> project = projects.get(id);
        if (project == null || !"image-grade".equals(project.get("type"))) {
            throw new IllegalArgumentException("image_grade_project_not_found");
        }
        return project;
    }

    /**
     * Static feature description combined with three live probes: semantic masks, HEIC import and
     * 16-bit PNG output. Both sourcePrecisionPreserved and png16Output follow the PNG16 probe.
     * Map.of rejects null values, so every probe field placed here must be non-null for the call
     * to succeed.
     */
    public Map<String, Object> capabilities() {
        ImageGradeSemanticMaskProvider.Capability semantic = semanticMasks.capability();
        ImageGradeSourceImporter.Capability heic = sourceImporter.heicCapability();
        ImageGradeCapabilityProbe.Capability png16 = ImageGradeCapabilityProbe.png16();
        return Map.of(
                "renderContract", engine.contract(),
                "colorManagement", Map.of(
                        "workingColorSpace", "linear-sRGB",
                        "processingPrecision", "float32-tiled",
                        "sourcePrecisionPreserved", png16.available(),
                        "png16Output", png16.available(),
                        "png16Reason", png16.reason(),
                        "wideGamutInput", "icc-aware-to-sRGB",
                        "wideGamutWorking", false,
                        "displayP3Output", false
                ),
                "editGraph", Map.of(
                        "schemaVersion", 2,
                        "operations", List.copyOf(ImageGradeOperationRegistry.TYPES),
                        "proceduralMasks", List.of("linear", "radial", "luminance"),
                        "rasterMasks", true
                ),
                "preview", Map.of(
                        "gpuProxy", true,
                        "gpuProxyOperations", List.of(
                                "adjustments", "toneCurve", "hsl", "recolor",
                                "colorTune", "vibrance",
                                "colorGrading", "viewTransform"
                        ),
                        "authoritativeServerPreview", true,
                        "tileSize", 256,
                        "cropSnapshot", true,
                        "cropMaxEdge", 2048
                ),
                "analysis", Map.of("contract", "image-grade-technical-v3",
                        "skinTone", true, "skinToneGate", "image-grade-skin-guard-v1",
                "gradient", true, "detail", true,
                        "singleAestheticScore", false,
                        "residual", "image-grade-residual-v1",
                        "triage", "image-grade-triage-v1",
                        "calibration", "bounded-estimator-v1; candidate render is authoritative",
                        "derivedLut", "image-grade-derived-lut-v1"),
                "semanticSelection", Map.of(
                        "available", semantic.available(),
                        "provider", semantic.provider(),
                        "reason", semantic.reason(),
                        "maxEdge", semantic.maxEdge()
                ),
                "heicImport", Map.of(
                        "available", heic.available(),
                        "provider", heic.provider(),
                        "reason", heic.reason()
                ),
                "displayLut", Map.of(
                        "format", "cube-3d",
                        "maxBytes", 33554432,
                        "maxSize", 64,
                        "domain", "0..1",
                        "inputColorSpace", "display-sRGB",
                        "outputColorSpace", "display-sRGB",
                        "interpolations", List.of("tetrahedral", "trilinear"),
                        "maskedLocal", true,
                        "builtInAssets", ImageGradeLutAssets.list()
                ),
                "viewTransform", Map.of(
                        "available", true,
                        "transform", "pbrNeutral",
                        "input", "non-negative-linear-sRGB",
                        "output", "linear-sRGB-0..1",
                        "sdrSemantics", "selectable display look; not HDR recovery"
                )
        );
    }

    /**
     * Delegates to the static preset catalog; batchApplyPreset resolves preset ids against the
     * same catalog.
     */
    public List<Map<String, Object>> presets() {
        return ImageGradePresetCatalog.list();
    }

    /**
     * Builds an initial proposal from two stored analyses without rendering: the canonical
     * render's full-frame analysis and the chosen reference's analysis, tagged with the canonical
     * graph fingerprint. It is read-only. referenceEntry rejects hashes that are malformed or not
     * registered in the document.
     */
    public Map<String, Object> referenceInitial(String id, String referenceHash)
            throws IOException {
        Map<String, Object> doc = document(get(id));
        Map<String, Object> reference = referenceEntry(doc, referenceHash);
        Map<String, Object> canonical = canonical(doc);
        return ImageGradeReferenceInitializer.initialize(
                map(map(canonical.get("render")).get("analysis")),
                map(reference.get("analysis")),
                referenceHash,
                graph(canonical).fingerprint()
        );
    }

    /**
     * Full-frame shorthand: no crop and no mask, so the stored reference analysis is used
     * unchanged.
     */
    public Map<String, Object> analyzeReference(String id, String referenceHash) throws IOException {
        return analyzeReference(id, referenceHash, null, null);
    }

    /**
     * Finds the reference entry, then measures either its stored analysis or, with a crop or mask,
     * a fresh region analysis of the reference image read from the references folder. The result
     * is turned into a style archive keyed by the reference hash.
     */
    public Map<String, Object> analyzeReference(String id, String referenceHash,
                                                ImageGradeCrop crop, String maskHash) throws IOException {
        Map<String, Object> reference = referenceEntry(document(get(id)), referenceHash);
        return ImageGradeReferenceStyle.analyze(
                regionAnalysis(id, reference, "references", crop, maskHash), referenceHash);
    }

    /**
     * Whole-frame match on both sides at the given strength.
     */
    public Map<String, Object> matchReference(String id, String referenceHash,
                                              double strength) throws IOException {
        return matchReference(id, referenceHash, strength, null, null, null, null);
    }

    /**
     * Compares the reference style, optionally cropped or masked, with the current canonical
     * render, which can have its own crop and mask. ImageGradeReferenceStyle.match then works from
     * the canonical graph. The two crop and mask pairs are independent, so a masked reference
     * region can be matched against the whole current frame. Nothing is stored.
     */
    public Map<String, Object> matchReference(String id, String referenceHash,
                                              double strength, ImageGradeCrop crop,
                                              String maskHash, ImageGradeCrop sourceCrop,
                                              String sourceMaskHash) throws IOException {
        Map<String, Object> doc = document(get(id));
        Map<String, Object> archive = analyzeReference(id, referenceHash, crop, maskHash);
        Map<String, Object> currentAnalysis = regionAnalysis(
                id, map(canonical(doc).get("render")), "renders", sourceCrop, sourceMaskHash);
        return ImageGradeReferenceStyle.match(
                currentAnalysis, archive, graph(canonical(doc)), strength);
    }

    public Map<String, Object> compareReference(String id, String referenceHash,
                                                String candidateId) throws IOException {
        return compareReference(id, referenceHash, candidateId, null, null, null, null);
    }

    /**
     * Measures the selected render (the canonical when candidateId is null) and hands it with the
     * reference archive to ImageGradeReferenceStyle.compare. Unlike matchReference, no graph is
     * passed, and nothing is stored.
     */
    public Map<String, Object> compareReference(String id, String referenceHash, String candidateId,
                                                ImageGradeCrop crop, String maskHash,
                                                ImageGradeCrop sourceCrop,
                                                String sourceMaskHash) throws IOException {
        Map<String, Object> doc = document(get(id));
        Map<String, Object> archive = analyzeReference(id, referenceHash, crop, maskHash);
        Map<String, Object> selected = candidateId == null ? canonical(doc) : candidate(doc, candidateId);
        return ImageGradeReferenceStyle.compare(
                archive, regionAnalysis(
                        id, map(selected.get("render")), "renders", sourceCrop, sourceMaskHash));
    }

    /**
     * Dry run of the colorize planner. It measures the selected render, limited by sourceCrop and
     * maskHash when given, and returns a candidate description that a caller can send to
     * createCandidates. The stage is local only when the plan produced a mask. The parent is the
     * candidate that was measured, or null for the canonical. Nothing is rendered or written.
     */
    public Map<String, Object> planColorize(String id, String candidateId, String maskId,
                                            String maskHash, Double luminanceMinimum,
                                            Double luminanceMaximum, Double feather,
                                            double targetHue, double targetChroma,
                                            double targetLightness, ImageGradeCrop sourceCrop)
            throws IOException {
        Map<String, Object> doc = document(get(id));
        Map<String, Object> selected = candidateId == null ? canonical(doc) : candidate(doc, candidateId);
        Map<String, Object> analysis = regionAnalysis(
                id, map(selected.get("render")), "renders", sourceCrop, maskHash);
        var target = new ImageGradeColorizePlanner.Target(
                targetHue, targetChroma, targetLightness);
        var plan = ImageGradeColorizePlanner.plan(
                analysis, graph(selected), maskId, maskHash, luminanceMinimum, luminanceMaximum,
                feather, target);
        Map<String, Object> candidate = new LinkedHashMap<>();
        candidate.put("name", "Neutral colorize");
        candidate.put("reason", "strategy: seed chroma with color grading, then refine with HSL; "
                + "expected: measured target color without flattening");
        candidate.put("stage", plan.mask() == null ? "global" : "local");
        candidate.put("parentCandidateId", candidateId);
        candidate.put("editGraph", plan.graph().toMap());
        return Map.of(
                "planContract", "image-grade-colorize-v1",
                "candidate", candidate,
                "target", Map.of("hue", targetHue, "chroma", targetChroma, "lightness", targetLightness),
                "measured", plan.measured(),
                "limitations", "Deterministic estimator; verify real candidate pixels before applying. "
                        + "Raster masks weight region analysis; luminance masks need sourceCrop "
                        + "for representative measurements. Crop is analysis only, not semantic segmentation."
        );
    }

    /** Bounded render-measure colorize loop; creates at most one candidate from the best round. */
    public Map<String, Object> colorize(String id, long expectedVersion, String candidateId,
                                        String maskId, String maskHash, Double luminanceMinimum,
                                        Double luminanceMaximum, Double feather,
                                        double targetHue, double targetChroma,
                                        double targetLightness, ImageGradeCrop sourceCrop,
                                        int maxRounds, String goalId, String origin) throws IOException {
        // The round budget is one to three renders. The method then refuses targets outside the
        // gamut and returns an existing candidate of identical effect without rendering. Otherwise
        // it renders up to maxRounds previews, moving the aim by the measured error, and persists
        // only the best round through createCandidates.
        if (maxRounds < 1 || maxRounds > 3) {
            throw new IllegalArgumentException("colorize_round_budget");
        }
        // The version is checked here and again inside createCandidates at the end, so a project
        // changed by another writer during the rounds fails there with a version conflict.
        Map<String, Object> project = checked(id, expectedVersion);
        Map<String, Object> doc = document(project);
        var target = new ImageGradeColorizePlanner.Target(targetHue, targetChroma, targetLightness);
        Map<String, Object> targetMap = colorTarget(target.hue(), target.chroma(), target.lightness());
        // A target whose OKLab colour maps outside the 0..1 RGB cube of ImageGradeGamut.fromOklab
        // cannot be reached by any round. The loop is skipped, and a bisection finds the largest
        // chroma that still fits at the same hue and lightness.
        if (!insideGamut(target)) {
            double low = 0;
            double high = target.chroma();
            // Twenty-four halvings shrink the bracket to chroma divided by 2^24; for a chroma of
            // 0.3 that is about 1.8e-8. low moves only to midpoints tested inside the gamut,
            // starting from zero chroma, so the reported feasible target is the inside end of the
            // final bracket.
            for (int i = 0; i < 24; i++) {
                double middle = (low + high) / 2;
                if (insideGamut(new ImageGradeColorizePlanner.Target(
                        target.hue(), middle, target.lightness()))) {
                    low = middle;
                } else {
                    high = middle;
                }
            }
            return Map.of("project", project, "accepted", false, "converged", false,
                    "stopReason", "gamut_unreachable", "target", targetMap,
                    "feasibleTarget", colorTarget(target.hue(), low, target.lightness()),
                    "candidates", List.of(), "attemptCount", 0, "renderCount", 0);
        }
        Map<String, Object> source = candidateId == null ? canonical(doc) : candidate(doc, candidateId);
        Map<String, Object> startingAnalysis = regionAnalysis(
                id, map(source.get("render")), "renders", sourceCrop, maskHash);
        ImageGradeEditGraph sourceGraph = graph(source);
        var aim = target;
        var firstPlan = ImageGradeColorizePlanner.plan(
                startingAnalysis, sourceGraph, maskId, maskHash, luminanceMinimum,
                luminanceMaximum, feather, aim);
        // Short-circuit: a stored candidate with the same working generation, the same parent and
        // the same effect as the first round's plan is measured instead of rendering anything. The
        // reply reports it as a duplicate with zero attempts and zero renders.
        for (Map<String, Object> prior : entries(doc, "candidates")) {
            if (!generation(doc).equals(prior.get("workingGeneration"))
                    || !Objects.equals(candidateId, prior.get("parentCandidateId"))
                    || !graph(prior).sameEffect(firstPlan.graph())) {
                continue;
            }
            Map<String, Object> priorAnalysis = regionAnalysis(
                    id, map(prior.get("render")), "renders", sourceCrop, maskHash);
            Map<String, Object> priorLab = map(priorAnalysis.get("oklab"));
            double chroma = nestedNumber(priorLab, "chroma.p50");
            double lightness = nestedNumber(priorLab, "lightness.p50");
            double hue = nestedNumber(priorLab, "hue.meanDegrees");
            // Below chroma 0.005 the measured hue is ignored (delta 0), so a near-grey result is
            // judged on chroma and lightness only. shortestHue gives the signed distance around
            // the colour wheel; target 10 and measured 350 give +20, not -340.
            double hueDelta = chroma < 0.005 ? 0 : shortestHue(target.hue(), hue);
            // Same acceptance rule as a loop round: no extra clipping, texture kept, hue within 5
            // degrees, and chroma and lightness each within 0.03. The existing candidate counts as
            // accepted only if it meets all of them.
            boolean converged = clippingAccepted(startingAnalysis, priorAnalysis)
                    && textureAccepted(true, startingAnalysis, priorAnalysis)
                    && Math.abs(hueDelta) <= 5
                    && Math.abs(target.chroma() - chroma) <= 0.03
                    && Math.abs(target.lightness() - lightness) <= 0.03;
            Map<String, Object> duplicate = new LinkedHashMap<>();
            duplicate.put("reason", "candidate_duplicate_existing");
            duplicate.put("candidateId", prior.get("candidateId"));
            duplicate.put("renderHash", map(prior.get("render")).get("hash"));
            Map<String, Object> existing = new LinkedHashMap<>();
            existing.put("project", project);
            existing.put("accepted", converged);
            existing.put("converged", converged);
            existing.put("bestCandidateId", prior.get("candidateId"));
            existing.put("bestMeasured", Map.of("hue", hue, "chroma", chroma, "lightness", lightness));
            existing.put("target", targetMap);
            existing.put("stopReason", "duplicate_existing");
            existing.put("candidates", List.of());
            existing.put("duplicates", List.of(duplicate));
            existing.put("deduplicated", true);
            existing.put("rounds", List.of());
            existing.put("attemptCount", 0);
            existing.put("renderCount", 0);
            return existing;
        }
        // The working source bytes are read and hash-verified once, then reused for every round's
        // render.
        byte[] original = working(id, doc);
        ImageGradeEditGraph best = null;
        Map<String, Object> bestMeasured = null;
        // bestScore starts at infinity, so the first round that passes the clipping and texture
        // gates always becomes best.
        double bestScore = Double.POSITIVE_INFINITY;
        // gain scales how far the next aim moves toward cancelling the measured error. It halves
        // after each round that is not adopted as best.
        double gain = 1;
        boolean converged = false;
        // Stop reason used when every allowed round runs without an earlier break.
        String stop = "round_budget";
        List<Map<String, Object>> rounds = new ArrayList<>();
        for (int round = 1; round <= maxRounds; round++) {
            // Round one reuses the plan already computed for the duplicate check. Later rounds
            // plan again from the same starting analysis and source graph, changing only the aim,
            // so a round never builds on the previous round's graph.
            var plan = round == 1 ? firstPlan
                    : ImageGradeColorizePlanner.plan(startingAnalysis, sourceGraph, maskId, maskHash,
                    luminanceMinimum, luminanceMaximum, feather, aim);
            // Each round renders a 2048-edge PNG at the candidate tier and measures it with the
            // same sourceCrop and mask as the starting analysis, so the deltas compare the same
            // region.
            ImageGradeRenderEngine.Rendered render = scopedRender(
                    id, doc, original, plan.graph(), 2048, "png", 1.0, "candidate", null);
            // The render is measured from its in-memory bytes because it is never persisted;
            // regionAnalysis could only read stored artifacts.
            Map<String, Object> receipt = regionAnalysisOfBytes(
                    id, render.bytes(), sourceCrop, maskHash, render.analysis());
            Map<String, Object> lab = map(receipt.get("oklab"));
            double chroma = nestedNumber(lab, "chroma.p50");
            double lightness = nestedNumber(lab, "lightness.p50");
            double hue = nestedNumber(lab, "hue.meanDegrees");
            double hueDelta = chroma < 0.005 ? 0 : shortestHue(target.hue(), hue);
            double chromaDelta = target.chroma() - chroma;
            double lightnessDelta = target.lightness() - lightness;
            // Weighted distance that divides each error by its scale: 60 degrees of hue, 0.10 of
            // chroma, 0.20 of lightness. Example: hue off by 6, chroma off by 0.02 and lightness
            // off by -0.04 score 0.1 + 0.2 + 0.2 = 0.5.
            double score = Math.abs(hueDelta) / 60 + Math.abs(chromaDelta) / 0.10
                    + Math.abs(lightnessDelta) / 0.20;
            boolean clipsAccepted = clippingAccepted(startingAnalysis, receipt);
            boolean textureAccepted = textureAccepted(true, startingAnalysis, receipt);
            boolean roundConverged = clipsAccepted && textureAccepted
                    && Math.abs(hueDelta) <= 5
                    && Math.abs(chromaDelta) <= 0.03
                    && Math.abs(lightnessDelta) <= 0.03;
            // A round replaces the best when it passes both gates and either scores lower by more
            // than 1e-9 or is the first converged round. A converged round therefore wins even
            // over a slightly lower-scoring round that did not converge.
            boolean improved = clipsAccepted && textureAccepted
                    && (score < bestScore - 1e-9
                    || roundConverged && !converged);
            Map<String, Object> measured = new LinkedHashMap<>();
            measured.put("hue", hue);
            measured.put("chroma", chroma);
            measured.put("lightness", lightness);
            Map<String, Object> roundReceipt = new LinkedHashMap<>();
            roundReceipt.put("round", round);
            roundReceipt.put("aim", colorTarget(aim.hue(), aim.chroma(), aim.lightness()));
            roundReceipt.put("measured", measured);
            roundReceipt.put("score", score);
            roundReceipt.put("gain", gain);
            roundReceipt.put("hueDelta", hueDelta);
            roundReceipt.put("chromaDelta", chromaDelta);
            roundReceipt.put("lightnessDelta", lightnessDelta);
            roundReceipt.put("clipsAccepted", clipsAccepted);
            roundReceipt.put("textureAccepted", textureAccepted);
            roundReceipt.put("acceptedImprovement", improved);
            roundReceipt.put("converged", roundConverged);
            rounds.add(roundReceipt);
            if (improved) {
                bestScore = score;
                best = plan.graph();
                bestMeasured = measured;
                converged = roundConverged;
            }
            // A converged round has passed both gates and the best so far has not converged, so it
            // was just adopted as best; the loop stops with residual_epsilon.
            if (roundConverged) {
                stop = "residual_epsilon";
                break;
            }
            // gain halves on each round that is not adopted: 1, 0.5, 0.25, then 0.125. That last
            // value is below the 0.25 floor and stops the loop with no_improvement, so the third
            // failed round ends the run.
            if (!improved) {
                gain *= 0.5;
            }
            if (gain < 0.25) {
                stop = "no_improvement";
                break;
            }
            // The next aim moves by the measured error scaled by gain. For example, aim hue 30
            // with the result 10 degrees short of target and gain 0.5 gives 35. Adding 360 before
            // the modulo keeps negative sums in 0..360. Chroma is held to 0..0.4 and lightness to
            // 0.01..0.99.
            double nextHue = (aim.hue() + hueDelta * gain + 360) % 360;
            double nextChroma = clamp(aim.chroma() + chromaDelta * gain, 0, 0.4);
            double nextLightness = clamp(aim.lightness() + lightnessDelta * gain, 0.01, 0.99);
            // If clamping or zero error leaves the aim unchanged to within 1e-6, the next round
            // would repeat the same aim, so the loop stops with gain_floor.
            if (Math.abs(nextHue - aim.hue()) < 1e-6
                    && Math.abs(nextChroma - aim.chroma()) < 1e-6
                    && Math.abs(nextLightness - aim.lightness()) < 1e-6) {
                stop = "gain_floor";
                break;
            }
            aim = new ImageGradeColorizePlanner.Target(nextHue, nextChroma, nextLightness);
        }
        // No round passed the clipping and texture gates. Nothing is created, and the reply lists
        // every round with the quality_gate reason.
        if (best == null) {
            Map<String, Object> rejected = new LinkedHashMap<>();
            rejected.put("project", project);
            rejected.put("accepted", false);
            rejected.put("converged", false);
            rejected.put("bestCandidateId", "");
            rejected.put("bestMeasured", null);
            rejected.put("target", targetMap);
            rejected.put("stopReason", "quality_gate");
            rejected.put("rounds", rounds);
            rejected.put("candidates", List.of());
            rejected.put("attemptCount", rounds.size());
            rejected.put("renderCount", rounds.size());
            return rejected;
        }
        // Only the best graph becomes a candidate, at the local stage when a mask id was given.
        // Its final render and skin-tone gate run inside createCandidates, which may still return
        // it as a duplicate or in notCreated.
        Map<String, Object> created = createCandidates(id, expectedVersion, List.of(new CandidateRequest(
                        "Colorize closed loop",
                        "strategy: bounded render-measure correction; expected: closest measured target; stop: " + stop,
                        null, best.toMap(), maskId == null ? "global" : "local", candidateId, goalId, false, origin)));
        Map<String, Object> result = new LinkedHashMap<>(created);
        List<Map<String, Object>> createdCandidates = entries(created, "candidates");
        List<Map<String, Object>> duplicateResults = entries(created, "duplicates");
        // The id comes from the created candidate, otherwise from a stored candidate that
        // createCandidates matched as a duplicate, otherwise it is empty because the skin-tone
        // gate refused the candidate. accepted also requires a non-empty id.
        String bestCandidateId = !createdCandidates.isEmpty()
                ? String.valueOf(createdCandidates.getFirst().get("candidateId"))
                : !duplicateResults.isEmpty()
                ? String.valueOf(duplicateResults.getFirst().get("candidateId"))
                : "";
        result.put("accepted", converged && !bestCandidateId.isBlank());
        result.put("converged", converged);
        result.put("bestCandidateId", bestCandidateId);
        result.put("bestMeasured", bestMeasured);
        result.put("target", targetMap);
        result.put("stopReason", stop);
        result.put("rounds", rounds);
        result.put("attemptCount", rounds.size());
        // One render per round, plus the final candidate render only when a candidate was actually
        // created.
        result.put("renderCount", rounds.size() + (createdCandidates.isEmpty() ? 0 : 1));
        result.put("renderCountScope", "Internal colorize previews plus final candidate render; "
                + "cached/source gate renders excluded");
        return result;
    }

    /**
     * Read-only calibration plan. A null intent falls back to the defaults. The reference hash may
     * come from the argument or the intent, but must agree when both are given, and with neither
     * the planner runs without a reference. The returned candidate map is only a suggestion;
     * nothing is rendered or stored.
     */
    public Map<String, Object> planCalibration(
            String id, String referenceHash, String candidateId,
            ImageGradeCalibrationIntent intent, double strength,
            ImageGradeCrop crop, String maskHash,
            ImageGradeCrop sourceCrop, String sourceMaskHash) throws IOException {
        ImageGradeCalibrationIntent value = intent == null
                ? ImageGradeCalibrationIntent.defaults() : intent;
        String calibrationReference = referenceHash == null ? value.referenceHash() : referenceHash;
        if (referenceHash != null && value.referenceHash() != null
                && !referenceHash.equals(value.referenceHash())) {
            throw new IllegalArgumentException("calibration_reference_mismatch");
        }
        Map<String, Object> doc = document(get(id));
        Map<String, Object> selected = candidateId == null ? canonical(doc) : candidate(doc, candidateId);
        Map<String, Object> analysis = regionAnalysis(
                id, map(selected.get("render")), "renders", sourceCrop, sourceMaskHash);
        Map<String, Object> reference = calibrationReference == null
                ? null : analyzeReference(id, calibrationReference, crop, maskHash);
        ImageGradeCalibration.Plan plan = ImageGradeCalibration.plan(
                analysis, reference, graph(selected), value, strength,
                1.0, sourceMaskHash);
        return Map.of(
                "planHash", plan.planHash(),
                "intent", value.toMap(),
                "intentHash", value.intentHash(),
                "inverseContract", "bounded-estimator-v1; candidate render is authoritative",
                "controllers", plan.controllers(),
                "baselineResidual", plan.baselineResidual(),
                "candidate", Map.of(
                        "name", "Calibration plan",
                        "reason", "Deterministic bounded calibration; inspect real rendered residual before applying",
                        "stage", sourceMaskHash == null ? "global" : "local",
                        "editGraph", plan.graph().toMap()
                )
        );
    }

    /** Run bounded render-measure-adjust rounds, creating one candidate per completed round. */
    public Map<String, Object> calibrate(String id, long expectedVersion, String referenceHash,
                                         ImageGradeCalibrationIntent intent, double strength,
                                         ImageGradeCrop crop, String maskHash,
                                         ImageGradeCrop sourceCrop, String sourceMaskHash,
                                         int maxRounds) throws IOException {
        // The round budget is one to three. Each round plans from the current parent (the
        // canonical at first, then the last improving candidate) and stores the plan as a
        // candidate. It measures that candidate's render against the plan's target, then moves to
        // the next controller, halves the gain, or stops. A round that gets past createCandidates
        // leaves a stored candidate even when it does not improve.
        if (maxRounds < 1 || maxRounds > 3) {
            throw new IllegalArgumentException("calibration_round_budget");
        }
        // Only the version check is needed here; the project is read again below and in every
        // round because rounds add candidates.
        checked(id, expectedVersion);
        ImageGradeCalibrationIntent value = intent == null
                ? ImageGradeCalibrationIntent.defaults() : intent;
        String calibrationReference = referenceHash == null ? value.referenceHash() : referenceHash;
        if (referenceHash != null && value.referenceHash() != null
                && !referenceHash.equals(value.referenceHash())) {
            throw new IllegalArgumentException("calibration_reference_mismatch");
        }
        // The starting canonical measurement stays fixed for the whole run and is the baseline for
        // the clipping and texture gates in every round.
        Map<String, Object> startingDoc = document(get(id));
        Map<String, Object> startingAnalysis = regionAnalysis(
                id, map(canonical(startingDoc).get("render")), "renders",
                sourceCrop, sourceMaskHash);
        Map<String, Object> reference = calibrationReference == null ? null
                : analyzeReference(id, calibrationReference, crop, maskHash);
        String stage = sourceMaskHash == null ? "global" : "local";
        ImageGradeCalibration.Plan starting = ImageGradeCalibration.plan(
                startingAnalysis, reference, graph(canonical(startingDoc)), value,
                strength, 1.0, sourceMaskHash);
        // bestScore starts at the residual of the unedited canonical, so a round must beat the
        // starting image to count as an improvement.
        double baselineScore = score(starting.baselineResidual());
        // The baseline lightness error chooses the controller order. An error of more than 0.01
        // either way gives COLOR, TONE, EXPOSURE; otherwise the order is EXPOSURE, TONE, COLOR.
        // For example, a delta of -0.03 starts with COLOR.
        double baseLightness = number(map(map(
                starting.baselineResidual().get("components")).get("lightnessP50")), "delta");
        double bestScore = baselineScore;
        double gain = 1;
        String bestCandidateId = null;
        String parentCandidateId = null;
        String stop = "round_budget";
        List<Map<String, Object>> rounds = new ArrayList<>();
        List<Map<String, Object>> candidates = new ArrayList<>();
        List<Map<String, Object>> notCreated = new ArrayList<>();
        Map<String, Object> previousResidual = null;
        ImageGradeCalibration.Mode[] schedule = Math.abs(baseLightness) > 0.01
                ? new ImageGradeCalibration.Mode[] {
                        ImageGradeCalibration.Mode.COLOR,
                        ImageGradeCalibration.Mode.TONE,
                        ImageGradeCalibration.Mode.EXPOSURE}
                : new ImageGradeCalibration.Mode[] {
                        ImageGradeCalibration.Mode.EXPOSURE,
                        ImageGradeCalibration.Mode.TONE,
                        ImageGradeCalibration.Mode.COLOR};
        // Index into schedule. It advances after an improving round without overshoot or after a
        // candidate_noop, and passing the end stops the run.
        int controller = 0;
        for (int round = 1; round <= maxRounds; round++) {
            // Read again each round because the previous round's createCandidates added the
            // candidate this round may build on.
            Map<String, Object> doc = document(get(id));
            Map<String, Object> parent = parentCandidateId == null ? canonical(doc)
                    : candidate(doc, parentCandidateId);
            Map<String, Object> analysis = regionAnalysis(
                    id, map(parent.get("render")), "renders", sourceCrop, sourceMaskHash);
            // Once some earlier round has improved, the final round switches to BALANCED. BALANCED
            // always plans from the canonical at full gain and with no parent, as a whole-graph
            // alternative to the chained candidates.
            ImageGradeCalibration.Mode mode = round == maxRounds && bestCandidateId != null
                    ? ImageGradeCalibration.Mode.BALANCED : schedule[controller];
            if (mode == ImageGradeCalibration.Mode.BALANCED) {
                parent = canonical(doc);
                analysis = regionAnalysis(
                        id, map(parent.get("render")), "renders", sourceCrop, sourceMaskHash);
            }
            double roundGain = mode == ImageGradeCalibration.Mode.BALANCED ? 1 : gain;
            ImageGradeCalibration.Plan plan = ImageGradeCalibration.plan(
                    analysis, reference, graph(parent), value, strength, roundGain, sourceMaskHash, mode);
            Map<String, Object> result;
            try {
                // Each plan becomes one candidate named after its round. The plan hash is the
                // reason text, so the stored candidate can be matched to its round in the receipt.
                result = createCandidates(id, expectedVersion, List.of(new CandidateRequest(
                        "Calibration round " + round, "planHash:" + plan.planHash(), null,
                        plan.graph().toMap(), stage,
                        mode == ImageGradeCalibration.Mode.BALANCED ? null : parentCandidateId)));
            } catch (IllegalArgumentException exception) {
                // A no-op plan, one with the same effect as its source, does not end the run: the
                // next controller is tried at full gain. Once all three have been tried the run
                // stops. Any other rejection is rethrown.
                if (exception.getMessage() != null
                        && exception.getMessage().startsWith("candidate_noop")) {
                    stop = "candidate_noop";
                    controller++;
                    rounds.add(Map.of(
                            "round", round, "planHash", plan.planHash(),
                            "gain", roundGain, "controllerMode", mode.name(),
                            "acceptedImprovement", false, "stopReason", stop));
                    if (controller < schedule.length) {
                        gain = 1;
                        continue;
                    }
                    break;
                }
                throw exception;
            }
            List<Map<String, Object>> created = entries(result, "candidates");
            notCreated.addAll(entries(result, "notCreated"));
            // Nothing was created, because the plan matched an existing candidate or the skin-tone
            // gate refused it. The run stops rather than planning the same thing again.
            if (created.isEmpty()) {
                stop = "candidate_rejected_or_noop";
                rounds.add(Map.of("round", round, "planHash", plan.planHash(),
                        "gain", roundGain, "controllerMode", mode.name(),
                        "acceptedImprovement", false, "stopReason", stop));
                break;
            }
            Map<String, Object> accepted = created.getFirst();
            String candidateId = String.valueOf(accepted.get("candidateId"));
            candidates.add(accepted);
            // The new candidate's stored render is measured with the source crop and mask, so the
            // residual covers the same region the plan aimed at.
            Map<String, Object> measured = regionAnalysis(
                    id, map(accepted.get("render")), "renders", sourceCrop, sourceMaskHash);
            Map<String, Object> residual = ImageGradeResidual.evaluate(plan.target(), measured);
            double roundScore = score(residual);
            boolean clipsAccepted = clippingAccepted(startingAnalysis, measured);
            boolean textureAccepted = textureAccepted(
                    value.texturePreserve(), startingAnalysis, measured);
            // Improvement needs both gates and a score below the best so far by more than 1e-9.
            // Only then does the chain continue from this candidate.
            boolean improvement = clipsAccepted && textureAccepted
                    && roundScore < bestScore - 1e-9;
            // Compared with the previous round's residual whether or not that round improved.
            boolean signFlip = signFlip(previousResidual, residual);
            Map<String, Object> roundReceipt = new LinkedHashMap<>();
            roundReceipt.put("round", round);
            roundReceipt.put("planHash", plan.planHash());
            roundReceipt.put("gain", roundGain);
            roundReceipt.put("controllerMode", mode.name());
            roundReceipt.put("candidateId", candidateId);
            roundReceipt.put("residual", residual);
            roundReceipt.put("clipsAccepted", clipsAccepted);
            roundReceipt.put("textureAccepted", textureAccepted);
            roundReceipt.put("acceptedImprovement", improvement);
            roundReceipt.put("signFlip", signFlip);
            if (improvement) {
                bestScore = roundScore;
                bestCandidateId = candidateId;
                parentCandidateId = candidateId;
            }
            previousResidual = residual;
            rounds.add(roundReceipt);
            // A best score of 0.02 or less counts as converged and ends the run.
            if (bestScore <= 0.02) {
                stop = "residual_epsilon";
                break;
            }
            // An improving round without overshoot moves to the next controller at full gain. A
            // round that does not improve, or that overshoots, keeps the same controller at half
            // the gain, e.g. 1, then 0.5, then 0.25.
            if (improvement && !signFlip) {
                controller++;
                gain = 1;
            } else if (!improvement || signFlip) {
                gain *= 0.5;
            }
            if (controller >= schedule.length) {
                stop = "controllers_complete";
                break;
            }
            if (gain < 0.05) {
                stop = "gain_floor";
                break;
            }
        }
        // The project is read again because the rounds wrote candidates. accepted means some round
        // beat the baseline, and snapshot lists every candidate created, whether it improved or
        // not.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("project", get(id));
        result.put("accepted", bestCandidateId != null);
        result.put("converged", bestScore <= 0.02);
        result.put("bestCandidateId", bestCandidateId == null ? "" : bestCandidateId);
        result.put("baselineScore", baselineScore);
        result.put("bestScore", bestScore);
        result.put("stopReason", stop);
        result.put("rounds", rounds);
        result.put("candidates", candidates);
        result.put("notCreated", notCreated);
        result.put("snapshot", candidateSnapshot(expectedVersion, candidates));
        return result;
    }

    /** Create one auditable quantile LUT operation, or return only diagnostics. */
    public Map<String, Object> deriveReferenceLut(String id, long expectedVersion, String referenceHash,
                                                  double strength, boolean preserveSkin,
                                                  ImageGradeCrop crop, String maskHash,
                                                  ImageGradeCrop sourceCrop,
                                                  String sourceMaskHash) throws IOException {
        // Generates a quantile LUT that maps the canonical distribution, optionally cropped or
        // masked, onto the reference. It audits that LUT against one generated from the source
        // alone, and test-renders it appended to the canonical graph. The LUT is imported only
        // when every audit and render check passes; a rejection returns the audit and leaves the
        // project unchanged.
        checked(id, expectedVersion);
        Map<String, Object> doc = document(get(id));
        Map<String, Object> source = regionAnalysis(
                id, map(canonical(doc).get("render")), "renders", sourceCrop, sourceMaskHash);
        Map<String, Object> reference = analyzeReference(id, referenceHash, crop, maskHash);
        ImageGradeQuantileLut.Generated generated = ImageGradeQuantileLut.generate(
                source, reference, strength, preserveSkin);
        // The identity LUT maps the source onto itself with the same strength and skin setting and
        // is the comparison that ImageGradeQuantileLut.audit receives.
        ImageGradeQuantileLut.Generated identity = ImageGradeQuantileLut.generate(
                source, source, strength, preserveSkin);
        Map<String, Object> audit = new LinkedHashMap<>(
                ImageGradeQuantileLut.audit(generated, identity));
        // The generator's own audit can reject the LUT before anything is rendered.
        if (!Boolean.TRUE.equals(audit.get("accepted"))) {
            return Map.of("accepted", false, "project", get(id), "audit", audit);
        }
        // This hash becomes the lutHash of the test operation and is used to find the imported
        // entry afterwards.
        String lutHash = hash(generated.bytes());
        List<ImageGradeEditGraph.Operation> operations = new ArrayList<>();
        // Any earlier derived-reference-lut operation is dropped, so deriving again replaces it
        // instead of stacking two derived LUTs. The new operation goes last: in the finish phase,
        // or in the local phase when a source mask is given.
        for (ImageGradeEditGraph.Operation operation
                : graph(canonical(doc)).operations()) {
            if (!"derived-reference-lut".equals(operation.operationId())) {
                operations.add(operation);
            }
        }
        boolean local = sourceMaskHash != null;
        String maskId = local ? "derived-reference-region" : null;
        operations.add(new ImageGradeEditGraph.Operation(
                "derived-reference-lut",
                "displayLut",
                true,
                Map.of("lutHash", lutHash, "strength", 1,
                        "interpolation", "tetrahedral"),
                maskId,
                local ? "local" : "finish"));
        // The derived region mask is replaced the same way: the old derived-reference-region is
        // left out, and a raster mask over sourceMaskHash is added only for a local LUT.
        List<ImageGradeEditGraph.Mask> masks = new ArrayList<>();
        for (ImageGradeEditGraph.Mask mask : graph(canonical(doc)).masks()) {
            if (!"derived-reference-region".equals(mask.maskId())) {
                masks.add(mask);
            }
        }
        if (local) {
            masks.add(new ImageGradeEditGraph.Mask(
                    "derived-reference-region",
                    "raster", Map.of(), sourceMaskHash, false, 0.0));
        }
        ImageGradeEditGraph result = new ImageGradeEditGraph(
                graph(canonical(doc)).schemaVersion(), operations, masks);
        // Artifacts are collected for the graph without the new LUT operation, because
        // maskArtifacts loads only LUTs already registered in the document and would refuse the
        // new hash. The new LUT bytes are then added by hand.
        Map<String, byte[]> artifacts = new LinkedHashMap<>(maskArtifacts(
                id, doc, new ImageGradeEditGraph(result.schemaVersion(),
                operations.subList(0, operations.size() - 1), masks)));
        artifacts.put(lutHash, generated.bytes());
        // The test render goes straight to the engine at a 1024 edge with the document's cache
        // scope. It skips the cache lookup and generation re-check that scopedRender adds.
        ImageGradeRenderEngine.Rendered render = engine.render(
                working(id, doc), result, 1024, "png", 1.0, "candidate",
                null, artifacts, cacheScope(id, doc));
        Map<String, Object> measured = regionAnalysisOfBytes(
                id, render.bytes(), sourceCrop, sourceMaskHash, render.analysis());
        // Residuals compare the reference with the unedited source and with the test render. The
        // render may not be worse than the baseline by more than 1e-9.
        Map<String, Object> baselineResidual = ImageGradeResidual.evaluate(
                reference, source);
        Map<String, Object> candidateResidual = ImageGradeResidual.evaluate(reference, measured);
        Map<String, Object> baseline = map(map(canonical(doc).get("render")).get("analysis"));
        Map<String, Object> skinGate = ImageGradeSkinGuard.evaluate(
                map(baseline.get("skinTone")), map(render.analysis().get("skinTone")),
                allowsMonochrome(result));
        boolean residualAccepted = score(candidateResidual) <= score(baselineResidual) + 1e-9;
        boolean clipsAccepted = clippingAccepted(baseline, render.analysis());
        // The audit's checks gain three render-based entries. Any check whose value is not exactly
        // TRUE, including null, is listed as a violation.
        Map<String, Object> checks = new LinkedHashMap<>(
                (Map<String, Object>) audit.get("checks"));
        checks.put("residualNotWorse", residualAccepted);
        checks.put("skinToneGate", skinGate.get("accepted"));
        checks.put("clippingGate", clipsAccepted);
        List<String> violations = new ArrayList<>();
        checks.forEach((name, accepted) -> {
            if (!Boolean.TRUE.equals(accepted)) {
                violations.add(name);
            }
        });
        audit.put("checks", checks);
        audit.put("violations", violations);
        audit.put("accepted", violations.isEmpty());
        audit.put("baselineResidual", baselineResidual);
        audit.put("candidateResidual", candidateResidual);
        audit.put("skinToneGate", skinGate);
        if (!violations.isEmpty()) {
            return Map.of("accepted", false, "project", get(id), "audit", audit);
        }
        // importLut checks expectedVersion again and writes the cube file and its document entry.
        // The returned LUT entry is then looked up by hash in the updated document.
        Map<String, Object> project = importLut(
                id, "Reference derived LUT", expectedVersion, generated.bytes());
        Map<String, Object> stored = entries(document(project), "lutArtifacts").stream()
                .filter(entry -> lutHash.equals(entry.get("hash")))
                .findFirst().orElseThrow();
        return Map.of("accepted", true, "project", project, "lut", stored, "audit", audit);
    }

    /**
     * Region measurement of freshly rendered bytes. With neither crop nor mask, the render's own
     * full-frame analysis is returned unchanged. The mask is read through readArtifact, which
     * checks its hash, and both images are flushed even when analysis throws.
     */
    private Map<String, Object> regionAnalysisOfBytes(String id, byte[] bytes,
                                                      ImageGradeCrop crop, String maskHash,
                                                      Map<String, Object> fullFrameAnalysis)
            throws IOException {
        if (crop == null && maskHash == null) {
            return fullFrameAnalysis;
        }
        BufferedImage image = decode(bytes);
        BufferedImage mask = null;
        try {
            if (maskHash != null) {
                mask = ImageGradeMaskArtifactService.coverage(
                        decode(readArtifact(id, "masks", maskHash).bytes()));
            }
            return ImageGradeRegionAnalyzer.analyze(image, crop, mask);
        } finally {
            image.flush();
            if (mask != null) {
                mask.flush();
            }
        }
    }

    /**
     * Reads a residual's score; a residual without a score throws NullPointerException.
     */
    private static double score(Map<String, Object> residual) {
        return ((Number) residual.get("score")).doubleValue();
    }

    /**
     * A candidate may clip at most 0.01 more of the frame than the baseline, separately in shadows
     * and highlights; a baseline highlight ratio of 0.02 allows up to 0.03. Missing ratios read as
     * 0 through number.
     */
    private static boolean clippingAccepted(Map<String, Object> baseline,
                                            Map<String, Object> candidate) {
        return number(baseline, "shadowClipRatio") + 0.01
                >= number(candidate, "shadowClipRatio")
                && number(baseline, "highlightClipRatio") + 0.01
                >= number(candidate, "highlightClipRatio");
    }

    /**
     * With preserve off, texture is not checked. Otherwise the candidate must keep at least half
     * of the baseline's high-frequency energy; 0.08 before needs at least 0.04 after. A baseline
     * at or below 1e-6 has no texture to lose and always passes.
     */
    static boolean textureAccepted(boolean preserve,
                                           Map<String, Object> baseline,
                                           Map<String, Object> candidate) {
        if (!preserve) {
            return true;
        }
        double before = number(map(baseline.get("detail")), "highFrequencyEnergy");
        double after = number(map(candidate.get("detail")), "highFrequencyEnergy");
        return before <= 1e-6 || after >= before * 0.5;
    }

    /**
     * Detects overshoot: true when any of the four residual components changes sign between rounds
     * while both values exceed 1e-6 in size, e.g. a lightnessP50 delta of +0.04 followed by -0.02.
     * The first round has no previous residual and never counts as a flip.
     */
    private static boolean signFlip(Map<String, Object> previous,
                                    Map<String, Object> current) {
        if (previous == null) {
            return false;
        }
        Map<String, Object> before = map(previous.get("components"));
        Map<String, Object> after = map(current.get("components"));
        for (String name : List.of(
                "lightnessP50", "chromaP50", "dynamicRange", "dominantHue")) {
            double left = number(map(before.get(name)), "delta");
            double right = number(map(after.get(name)), "delta");
            if (Math.abs(left) > 1e-6 && Math.abs(right) > 1e-6
                    && Math.signum(left) != Math.signum(right)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Target map for replies; Map.of keeps no key order.
     */
    private static Map<String, Object> colorTarget(double hue, double chroma, double lightness) {
        return Map.of("hue", hue, "chroma", chroma, "lightness", lightness);
    }

    /**
     * Converts polar OKLab (lightness, chroma, hue in degrees) to a and b with cosine and sine,
     * then checks the RGB that ImageGradeGamut.fromOklab writes. Every channel must be finite and
     * within 0..1, with about 1e-9 of rounding allowed at each end.
     */
    private static boolean insideGamut(ImageGradeColorizePlanner.Target target) {
        double[] rgb = new double[3];
        ImageGradeGamut.fromOklab(target.lightness(),
                target.chroma() * Math.cos(Math.toRadians(target.hue())),
                target.chroma() * Math.sin(Math.toRadians(target.hue())), rgb);
        for (double channel : rgb) {
            if (!Double.isFinite(channel) || channel < -1e-9 || channel > 1.000000001) {
                return false;
            }
        }
        return true;
    }

    /**
     * Signed hue difference folded into -180..180, with exactly -180 reported as +180. Adding 540
     * keeps the dividend positive for hues in 0..360. Example: target 350 and current 10 give (880
     * % 360) - 180 = -20.
     */
    private static double shortestHue(double target, double current) {
        double delta = (target - current + 540) % 360 - 180;
        return delta == -180 ? 180 : delta;
    }

    /**
     * Bounds value to minimum..maximum; a NaN input comes back as NaN from Math.min and Math.max.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Follows a dotted path such as chroma.p50 through nested maps. A missing level or a
     * non-numeric leaf gives 0, so an absent measurement counts as zero instead of failing.
     */
    private static double nestedNumber(Map<String, Object> map, String path) {
        Object current = map;
        for (String field : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> nested)) {
                return 0;
            }
            current = nested.get(field);
        }
        return current instanceof Number value ? value.doubleValue() : 0;
    }

    /**
     * Single-level form of nestedNumber with the same 0 default.
     */
    private static double number(Map<String, Object> map, String field) {
        return map.get(field) instanceof Number value ? value.doubleValue() : 0;
    }

    /**
     * Region measurement of an already persisted image. With neither crop nor mask, the stored
     * analysis is returned. Otherwise the mask hash shape is checked before any file is read. The
     * artifact is read again from folder by its hash, the mask becomes a coverage image, and the
     * analysis is copied so the mask hash can be recorded under selection.
     */
    private Map<String, Object> regionAnalysis(String id, Map<String, Object> render,
                                               String folder, ImageGradeCrop crop,
                                               String maskHash) throws IOException {
        if (crop == null && maskHash == null) {
            return map(render.get("analysis"));
        }
        if (maskHash != null && !maskHash.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("mask_artifact_invalid");
        }
        BufferedImage image = decode(readArtifact(
                id, folder, String.valueOf(render.get("hash"))).bytes());
        BufferedImage mask = null;
        try {
            if (maskHash != null) {
                mask = ImageGradeMaskArtifactService.coverage(
                        decode(readArtifact(id, "masks", maskHash).bytes()));
            }
            Map<String, Object> analysis = new LinkedHashMap<>(
                    ImageGradeRegionAnalyzer.analyze(image, crop, mask));
            if (maskHash != null) {
                map(analysis.get("selection")).put("maskHash", maskHash);
            }
            return analysis;
        } finally {
            image.flush();
            if (mask != null) {
                mask.flush();
            }
        }
    }

    /**
     * Finds a registered reference by hash. Malformed and unregistered hashes give the same
     * reference_unavailable error.
     */
    private Map<String, Object> referenceEntry(Map<String, Object> doc, String referenceHash) {
        if (referenceHash == null || !referenceHash.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("reference_unavailable");
        }
        return entries(doc, "references").stream()
                .filter(entry -> referenceHash.equals(entry.get("hash"))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("reference_unavailable"));
    }

    /** Store reviewable local-region proposals without rendering or mutating pixels. */
    public Map<String, Object> proposeRegions(
            String id, long expectedVersion, List<Map<String, Object>> regions) throws IOException {
        // Checks the version, a batch of one to eight proposals and an imported original. Every
        // proposal is validated and given an id before the write, so one bad entry rejects the
        // whole batch. Inside the write the combined total may not exceed 16; for example, 12
        // stored plus 5 new is refused.
        checked(id, expectedVersion);
        if (regions == null || regions.isEmpty()
                || regions.size() > 8) {
            throw new IllegalArgumentException("region_proposal_budget");
        }
        if (document(get(id)).get("original") == null) {
            throw new IllegalArgumentException("original_unavailable");
        }
        List<Map<String, Object>> proposed = new ArrayList<>();
        for (Map<String, Object> region : regions) {
            proposed.add(regionProposal(region));
        }
        return projects.mutateImageGrade(id, expectedVersion, false, disk -> {
            Map<String, Object> doc = mutableDocument(disk);
            List<Map<String, Object>> existing = entries(doc, "regionProposals");
            if (existing.size() + proposed.size() > MAX_REGION_PROPOSALS) {
                throw new IllegalArgumentException("region_proposal_budget");
            }
            existing.addAll(proposed);
            doc.put("regionProposals", List.copyOf(existing));
            disk.put("imageGrade", doc);
            return disk;
        });
    }

    /** Synthesize a seeded raster mask and store it as a pending region proposal. */
    public Map<String, Object> proposeRasterMask(String id, RasterProposalRequest request)
            throws IOException {
        // expectedVersion is checked here because the record's version field may be null.
        if (request == null || request.expectedVersion() == null) {
            throw new IllegalArgumentException("raster_proposal_invalid");
        }
        long expectedVersion = request.expectedVersion();
        Map<String, Object> project = checked(id, expectedVersion);
        Map<String, Object> doc = document(project);
        if (doc.get("original") == null) {
            throw new IllegalArgumentException("original_unavailable");
        }
        Map<String, Object> source = request.candidateId() == null
                ? canonical(doc) : candidate(doc, request.candidateId());
        // The source graph is rendered as a whole-frame snapshot at the requested edge, and the
        // synthesizer works on that render.
        ImageGradeRenderEngine.Rendered render =
                scopedRender(id, doc, working(id, doc), graph(source),
                        request.maxEdge(), "png", 1.0, "snapshot", null);
        BufferedImage source8;
        ImageGradeRasterMaskSynthesizer.Result result;
        source8 = decode(render.bytes());
        // The permit is sized by the decoded pixel count and held only while the synthesizer runs.
        // An InterruptedException from this block restores the thread's interrupt flag and is
        // reported as image_render_interrupted.
        try (ImageGradeRenderGuard.Permit ignored = ImageGradeRenderGuard.acquire(
                (long) source8.getWidth() * source8.getHeight())) {
            result = ImageGradeRasterMaskSynthesizer.synthesize(source8, request.crop(),
                    request.positiveSeeds(), request.negativeSeeds(),
                    request.tolerance(), request.localTolerance());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalArgumentException("image_render_interrupted", exception);
        } finally {
            source8.flush();
        }
        byte[] png;
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // ImageIO.write returns false when no PNG writer accepts the image, which is reported
            // as an invalid mask artifact.
            if (!ImageIO.write(result.mask(), "png", output)) {
                throw new IllegalArgumentException("mask_artifact_invalid");
            }
            png = output.toByteArray();
        } finally {
            result.mask().flush();
        }
        // The mask is stored under its own hash, so the same mask pixels always land at the same
        // path, and save leaves an existing identical file in place.
        String artifactHash = hash(png);
        String artifactPath = "image-grade/masks/" + artifactHash + ".png";
        save(id, artifactPath, png);
        // regionProposal accepts only linear or radial masks. The proposal is validated with a
        // fixed radial description to obtain the regionId, label, bbox and timestamp, then
        // suggestedMask is overwritten with a raster mask under the same regionId.
        Map<String, Object> base = regionProposal(Map.of(
                "label", request.label(),
                "source", "deterministic-raster",
                "bbox", result.bbox(),
                "suggestedMask", Map.of("type", "radial",
                        "parameters", Map.of("centerX", 0.5, "centerY", 0.5, "radius", 0.5),
                        "feather", request.feather(), "inverted", false)));
        Map<String, Object> proposal = new LinkedHashMap<>(base);
        String regionId = String.valueOf(proposal.get("regionId"));
        proposal.put("suggestedMask", new ImageGradeEditGraph.Mask(
                regionId, "raster", Map.of(),
                artifactHash, false, request.feather()).toMap());
        proposal.put("algorithm", "edge-connected-oklab-v1");
        // parametersHash is a SHA-256 over the algorithm name, the rendered graph hash and the
        // string forms of the request's crop, seeds and tolerances. Identical requests on the same
        // render therefore share a hash; feather is not part of it.
        String parameterIdentity = "edge-connected-oklab-v1"
                + "|" + render.graphHash() + "|" + request.crop()
                + "|" + request.positiveSeeds() + "|" + request.negativeSeeds()
                + "|" + request.tolerance() + "|" + request.localTolerance();
        proposal.put("parametersHash", hash(parameterIdentity.getBytes(StandardCharsets.UTF_8)));
        proposal.put("metrics", result.metrics());
        proposal.put("limitations", "Deterministic seeded colour/connectivity proposal, not "
                + "semantic segmentation. Inspect the raster overlay; user confirmation is "
                + "required before editing or export.");
        // The mask file is already saved, but the document has not changed yet. The proposal count
        // is checked again on the disk copy, allowing one more only while fewer than 16 exist.
        return projects.mutateImageGrade(id, expectedVersion, false, disk -> {
            Map<String, Object> next = mutableDocument(disk);
            List<Map<String, Object>> proposals = entries(next, "regionProposals");
            if (proposals.size() >= MAX_REGION_PROPOSALS) {
                throw new IllegalArgumentException("region_proposal_budget");
            }
            proposals.add(proposal);
            next.put("regionProposals", List.copyOf(proposals));
            disk.put("imageGrade", next);
            return disk;
        });
    }

    /** User confirmation copies the proposed mask into the ordinary project masks. */
    public Map<String, Object> confirmRegionProposal(
            String id, long expectedVersion, String regionId) throws IOException {
        // Raster proposals register their mask artifact and drop the proposal in one write. Other
        // proposals are only dropped, and the returned mask description is what the caller puts
        // into an edit graph.
        checked(id, expectedVersion);
        Map<String, Object> proposal = regionProposalEntry(document(get(id)), regionId);
        Map<String, Object> mask = map(proposal.get("suggestedMask"));
        if ("raster".equals(mask.get("type"))) {
            String artifactHash = String.valueOf(mask.get("artifactHash"));
            // The artifact is read with hash verification and decoded before the write, only to
            // learn its width and height; its byte length is recorded too.
            byte[] bytes = readArtifact(id, "masks", artifactHash).bytes();
            BufferedImage decoded = ImageGradeMaskArtifactService.decode(bytes);
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            decoded.flush();
            Map<String, Object> updated = projects.mutateImageGrade(id, expectedVersion, true, disk -> {
                Map<String, Object> doc = mutableDocument(disk);
                // The proposal is looked up again on the disk copy, and its artifact hash must
                // still match the one read above, so a proposal replaced in between aborts the
                // confirm.
                Map<String, Object> current = regionProposalEntry(doc, regionId);
                if (!artifactHash.equals(map(current.get("suggestedMask"))
                        .get("artifactHash"))) {
                    throw new IllegalArgumentException("mask_artifact_hash_mismatch");
                }
                List<Map<String, Object>> artifacts = entries(doc, "maskArtifacts");
                if (artifacts.stream().noneMatch(entry -> artifactHash.equals(entry.get("hash")))) {
                    // Registration is skipped when the same hash is already registered. A new
                    // entry is refused once 32 masks exist.
                    if (artifacts.size() >= 32) {
                        throw new IllegalArgumentException("mask_artifact_budget");
                    }
                    Map<String, Object> artifact = new LinkedHashMap<>();
                    artifact.put("hash", artifactHash);
                    artifact.put("path", "image-grade/masks/" + artifactHash + ".png");
                    artifact.put("name", cleanName(current.get("label") + "-proposal.png"));
                    artifact.put("mimeType", "image/png");
                    artifact.put("width", width);
                    artifact.put("height", height);
                    artifact.put("bytes", bytes.length);
                    artifact.put("source", "deterministic-proposal");
                    artifact.put("algorithm", current.get("algorithm"));
                    artifact.put("parametersHash", current.get("parametersHash"));
                    artifacts.add(artifact);
                    doc.put("maskArtifacts", List.copyOf(artifacts));
                }
                removeRegionProposalEntry(doc, regionId);
                disk.put("imageGrade", doc);
                return disk;
            });
            return Map.of("project", updated, "mask", mask);
        }
        Map<String, Object> updated = removeRegionProposal(id, expectedVersion, regionId);
        return Map.of("project", updated, "mask", mask);
    }

    /**
     * The lookup before the write makes an unknown or malformed region id fail without a write;
     * the write checks again on the disk copy.
     */
    public Map<String, Object> discardRegionProposal(
            String id, long expectedVersion, String regionId) throws IOException {
        checked(id, expectedVersion);
        regionProposalEntry(document(get(id)), regionId);
        return removeRegionProposal(id, expectedVersion, regionId);
    }

    private Map<String, Object> removeRegionProposal(
            String id, long expectedVersion, String regionId) throws IOException {
        return projects.mutateImageGrade(id, expectedVersion, false, disk -> {
            Map<String, Object> doc = mutableDocument(disk);
            regionProposalEntry(doc, regionId);
            removeRegionProposalEntry(doc, regionId);
            disk.put("imageGrade", doc);
            return disk;
        });
    }

    /**
     * Rebuilds the proposal list without the given id and stores it as an immutable list; an
     * absent id leaves the list unchanged.
     */
    private static void removeRegionProposalEntry(Map<String, Object> doc, String regionId) {
        List<Map<String, Object>> remaining = entries(doc, "regionProposals").stream()
                .filter(entry -> !regionId.equals(entry.get("regionId")))
                .collect(Collectors.toCollection(ArrayList::new));
        doc.put("regionProposals", List.copyOf(remaining));
    }

    /**
     * Region ids must be region- followed by 1 to 64 id characters. Generated ids, region- plus a
     * UUID string, fit that pattern.
     */
    private static Map<String, Object> regionProposalEntry(
            Map<String, Object> doc, String regionId) {
        if (regionId == null || !regionId.matches("region-[A-Za-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("region_proposal_unavailable");
        }
        return entries(doc, "regionProposals").stream()
                .filter(entry -> regionId.equals(entry.get("regionId"))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("region_proposal_unavailable"));
    }

    /**
     * Strictly validates an untyped proposal map: the top-level, bbox, mask and parameter key sets
     * must match exactly, so an extra or missing field is an error. The result is a new map with a
     * fresh region id, pending verification and a creation time.
     */
    private static Map<String, Object> regionProposal(Map<String, Object> input) {
        if (input == null || !input.keySet().equals(
                Set.of("label", "source", "bbox", "suggestedMask"))) {
            throw new IllegalArgumentException("region_proposal_invalid");
        }
        String label = regionText(input.get("label"), 64, "region_label_invalid");
        String source = regionText(input.get("source"), 32, "region_source_invalid");
        if (!source.matches("[a-z0-9-]+")) {
            throw new IllegalArgumentException("region_source_invalid");
        }
        Map<String, Object> rawBox = map(input.get("bbox"));
        if (!rawBox.keySet().equals(Set.of("x", "y", "width", "height"))) {
            throw new IllegalArgumentException("region_bbox_invalid");
        }
        Map<String, Object> bbox = new LinkedHashMap<>();
        // Each bbox value must be a finite number in 0..1. Width and height must then be positive
        // and the box must end inside the frame; x 0.7 with width 0.4 ends at 1.1 and is refused.
        for (String key : List.of("x", "y", "width", "height")) {
            bbox.put(key, regionNumber(rawBox, key, 0, 1));
        }
        if ((double) bbox.get("width") <= 0 || (double) bbox.get("height") <= 0
                || (double) bbox.get("x") + (double) bbox.get("width") > 1
                || (double) bbox.get("y") + (double) bbox.get("height") > 1) {
            throw new IllegalArgumentException("region_bbox_invalid");
        }
        Map<String, Object> suggested = map(input.get("suggestedMask"));
        if (!suggested.keySet().equals(Set.of(
                "type", "parameters", "feather", "inverted"))) {
            throw new IllegalArgumentException("region_mask_invalid");
        }
        String type = String.valueOf(suggested.get("type"));
        if (!Set.of("linear", "radial").contains(type)) {
            throw new IllegalArgumentException("region_mask_type_unsupported");
        }
        Map<String, Object> rawParameters = map(suggested.get("parameters"));
        Set<String> parameterFields = "radial".equals(type)
                ? Set.of("centerX", "centerY", "radius")
                : Set.of("startX", "startY", "endX", "endY");
        if (!rawParameters.keySet().equals(parameterFields)) {
            throw new IllegalArgumentException("region_mask_invalid");
        }
        Map<String, Object> parameters = new LinkedHashMap<>();
        // The radial radius has a lower bound of 0.01; every other parameter may be anywhere in
        // 0..1.
        for (String key : parameterFields) {
            parameters.put(key,
                    regionNumber(rawParameters, key, "radius".equals(key) ? 0.01 : 0, 1));
        }
        // A linear mask needs start and end points more than 1e-6 apart to define a direction.
        if ("linear".equals(type)
                && Math.hypot((double) parameters.get("endX") - (double) parameters.get("startX"),
                (double) parameters.get("endY") - (double) parameters.get("startY")) < 1.0e-6) {
            throw new IllegalArgumentException("region_mask_invalid");
        }
        // Feather must be a finite number in 0..1; a missing or non-numeric value becomes -1 and
        // fails. inverted must be an actual Boolean.
        double feather = suggested.get("feather") instanceof Number value && Double.isFinite(value.doubleValue())
                ? value.doubleValue() : -1;
        if (feather < 0 || feather > 1 || !(suggested.get("inverted") instanceof Boolean)) {
            throw new IllegalArgumentException("region_mask_invalid");
        }
        String regionId = "region-" + UUID.randomUUID();
        ImageGradeEditGraph.Mask mask = new ImageGradeEditGraph.Mask(
                regionId, type, parameters, null,
                Boolean.TRUE.equals(suggested.get("inverted")), feather);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("regionId", regionId);
        result.put("label", label);
        result.put("source", source);
        result.put("verification", "pending");
        result.put("bbox", bbox);
        result.put("suggestedMask", mask.toMap());
        result.put("limitations", "Visual proposal only; not pixel-level semantic segmentation. "
                + "User confirmation is required before editing or export.");
        result.put("createdAt", System.currentTimeMillis());
        return result;
    }

    /**
     * Strips control and format characters, then trims. The result must be non-empty and at most
     * maxLength characters, so a label made only of zero-width characters is refused.
     */
    private static String regionText(Object value, int maxLength, String error) {
        if (!(value instanceof String text)) {
            throw new IllegalArgumentException(error);
        }
        String cleaned = text.replaceAll("[\\p{Cntrl}\\p{Cf}]", "").trim();
        if (cleaned.isEmpty() || cleaned.length() > maxLength) {
            throw new IllegalArgumentException(error);
        }
        return cleaned;
    }

    /**
     * Reads one finite number within bounds. Anything else, including a string that holds a
     * number, gives region_value_invalid.
     */
    private static double regionNumber(Map<String, Object> values, String key,
                                       double minimum, double maximum) {
        if (!(values.get(key) instanceof Number value)
                || !Double.isFinite(value.doubleValue())
                || value.doubleValue() < minimum || value.doubleValue() > maximum) {
            throw new IllegalArgumentException("region_value_invalid");
        }
        return value.doubleValue();
    }

    /** Import the immutable original and adopt its neutral render as the first version. */
    public Map<String, Object> importOriginal(
            String id, String fileName, long expectedVersion, byte[] bytes) throws IOException {
        // The original can be imported only once. The upload size is checked before conversion.
        // The converted source is rendered at full size through the neutral graph, and inside the
        // write the original bytes and the working render are saved and adopted as the first
        // version.
        Map<String, Object> project = checked(id, expectedVersion);
        if (document(project).get("original") != null)
            throw new IllegalArgumentException("original_immutable");
        sourceBudget(bytes);
        ImageGradeSourceImporter.Imported imported = sourceImporter.importSource(bytes);
        ImageGradeEditGraph neutral = ImageGradeEditGraph.fromAdjustments(ImageGradeAdjustments.neutral());
        // Sources deeper than 8 bits get a 16-bit PNG working image, or the import fails when the
        // 16-bit PNG probe reports that output unavailable.
        String workingFormat = workingFormat(imported.bytes());
        ImageGradeRenderEngine.Rendered rendered = engine.render(
                imported.bytes(), neutral, 0, workingFormat, 1, "full");
        // The hash of the uploaded bytes is both the asset id and the file name, so the original
        // is stored under originals without an extension.
        String hash = hash(bytes);
        String assetId = hash;
        String originalPath = "image-grade/originals/" + hash;
        String workingHash = hash(rendered.bytes());
        String workingPath = "image-grade/working/" + workingHash + ".png";
        return projects.mutateImageGrade(id, expectedVersion, true, disk -> {
            Map<String, Object> next = mutableDocument(disk);
            // Checked again on the disk copy because another import may have landed after the
            // first check.
            if (next.get("original") != null)
                throw new IllegalArgumentException("original_immutable");
            save(id, originalPath, bytes);
            save(id, workingPath, rendered.bytes());
            next.put("original", originalEntry(
                    assetId, fileName, bytes, imported, rendered, originalPath,
                    workingPath, workingHash
            ));
            next.put("renderContract", engine.contract());
            // Adopted with the source import, for which canonicalEntry records no graphChange.
            adopt(next, neutral, persistRender(id, rendered, "renders"), "import");
            disk.put("imageGrade", next);
            return disk;
        });
    }

    public Map<String, Object> replaceOriginal(
            String id, String fileName, long expectedVersion, byte[] bytes) throws IOException {
        // Mirrors importOriginal but requires an existing original. The new originalEntry carries
        // a fresh workingGeneration, so every older candidate stops being applicable or upgradable
        // and the render cache scope changes.
        Map<String, Object> project = checked(id, expectedVersion);
        if (document(project).get("original") == null) {
            throw new IllegalArgumentException("original_missing");
        }
        sourceBudget(bytes);
        ImageGradeSourceImporter.Imported imported = sourceImporter.importSource(bytes);
        ImageGradeEditGraph neutral =
                ImageGradeEditGraph.fromAdjustments(ImageGradeAdjustments.neutral());
        String workingFormat = workingFormat(imported.bytes());
        ImageGradeRenderEngine.Rendered rendered = engine.render(
                imported.bytes(), neutral, 0, workingFormat, 1, "full");
        String assetId = hash(bytes);
        String originalPath = "image-grade/originals/" + assetId;
        String workingHash = hash(rendered.bytes());
        String workingPath = "image-grade/working/" + workingHash + ".png";
        // Replacing the original clears versions, candidates, region proposals
        // and masks; references and LUTs are kept.
        return projects.mutateImageGrade(id, expectedVersion, true, disk -> {
            Map<String, Object> next = mutableDocument(disk);
            if (next.get("original") == null) {
                throw new IllegalArgumentException("original_missing");
            }
            save(id, originalPath, bytes);
            save(id, workingPath, rendered.bytes());
            next.put("original", originalEntry(assetId, fileName, bytes, imported, rendered,
                    originalPath, workingPath, workingHash));
            next.put("renderContract", engine.contract());
            next.put("versions", List.of());
            next.put("candidates", List.of());
            next.put("regionProposals", List.of());
            next.put("maskArtifacts", List.of());
            // Dropping this project's render cache goes with the generation change; scopedRender
            // also checks the generation after each render.
            engine.invalidateCache(id);
            adopt(next, neutral, persistRender(id, rendered, "renders"), "import");
            disk.put("imageGrade", next);
            return disk;
        });
    }

    /**
     * Describes the stored original: asset and working paths and hashes, dimensions and colour
     * data taken from the working render, and a new random workingGeneration, so even re-importing
     * identical bytes starts a new generation.
     */
    private static Map<String, Object> originalEntry(
            String assetId, String fileName, byte[] bytes,
            ImageGradeSourceImporter.Imported imported,
            ImageGradeRenderEngine.Rendered rendered,
            String originalPath, String workingPath, String workingHash
    ) {
        Map<String, Object> original = new LinkedHashMap<>();
        original.put("assetId", assetId);
        original.put("name", cleanName(fileName));
        original.put("path", originalPath);
        original.put("bytes", bytes.length);
        original.put("mimeType", imported.sourceMimeType());
        original.put("importConversion", imported.metadata());
        original.put("width", rendered.width());
        original.put("height", rendered.height());
        original.put("workingPath", workingPath);
        original.put("workingHash", workingHash);
        original.put("workingMimeType", rendered.mimeType());
        original.put("workingBitDepth", rendered.colorManagement().get("outputBitDepth"));
        original.put("workingGeneration", UUID.randomUUID().toString());
        original.put("colorManagement", rendered.colorManagement());
        return original;
    }

    /**
     * Preview that changes no document state. It takes the canonical graph with its global sliders
     * replaced and renders a PNG at the fit tier with a long edge of 64 to 4096. The render file
     * is saved, and the receipt is stamped with the document version and working generation it
     * came from.
     */
    public Map<String, Object> preview(
            String id, ImageGradeAdjustments adjustments, int maxEdge) throws IOException {
        if (maxEdge < 64 || maxEdge > 4096) throw new IllegalArgumentException("preview_size_invalid");
        Map<String, Object> project = get(id);
        ImageGradeEditGraph graph = currentGraph(document(project))
                .withGlobalAdjustments(adjustments);
        ImageGradeRenderEngine.Rendered rendered = render(
                id, document(project), graph, maxEdge, "png", 1, "fit");
        Map<String, Object> receipt = persistRender(id, rendered, "renders");
        receipt.put("baseDocumentVersion", version(project));
        receipt.put("workingHash", map(document(project).get("original")).get("workingHash"));
        receipt.put("workingGeneration", cacheScope(id, document(project)).workingGeneration());
        receipt.put("adjustments", adjustments.toMap());
        receipt.put("editGraph", graph.toMap());
        return receipt;
    }

    /**
     * Same as preview, but for a whole graph supplied by the caller; the receipt's adjustments are
     * that graph's global sliders.
     */
    public Map<String, Object> previewGraph(
            String id, ImageGradeEditGraph graph, int maxEdge) throws IOException {
        if (maxEdge < 64 || maxEdge > 4096) throw new IllegalArgumentException("preview_size_invalid");
        Map<String, Object> project = get(id);
        ImageGradeRenderEngine.Rendered rendered = render(
                id, document(project), graph, maxEdge, "png", 1, "fit");
        Map<String, Object> receipt = persistRender(id, rendered, "renders");
        receipt.put("baseDocumentVersion", version(project));
        receipt.put("workingHash", map(document(project).get("original")).get("workingHash"));
        receipt.put("workingGeneration", cacheScope(id, document(project)).workingGeneration());
        receipt.put("adjustments", graph.globalAdjustments().toMap());
        receipt.put("editGraph", graph.toMap());
        return receipt;
    }

    /** Persistent UI 1:1 viewport artifact. */
    public Map<String, Object> regionPreview(
            String id, ImageGradeEditGraph graph, ImageGradeCrop crop, int maxEdge)
            throws IOException {
        // A crop is required. The render uses the snapshot tier and the crop, and the receipt
        // copies the crop, pixel rectangle and canvas size from the render analysis.
        if (crop == null) throw new IllegalArgumentException("snapshot_crop_invalid");
        if (maxEdge < 64 || maxEdge > 4096) throw new IllegalArgumentException("preview_size_invalid");
        Map<String, Object> project = get(id);
        Map<String, Object> doc = document(project);
        ImageGradeRenderEngine.Rendered rendered = render(
                id, doc, graph, maxEdge, "png", 1.0, "snapshot", crop);
        Map<String, Object> receipt = persistRender(id, rendered, "renders");
        receipt.put("view", "region-1to1");
        receipt.put("crop", crop.toMap());
        receipt.put("cropPixels", rendered.analysis().get("cropPixels"));
        receipt.put("canvas", rendered.analysis().get("canvas"));
        receipt.put("baseDocumentVersion", version(project));
        receipt.put("workingGeneration", map(doc.get("original")).get("workingGeneration"));
        return receipt;
    }

    /** Samples a small crop of the original and the graded render, with a white-balance readout. */
    public Map<String, Object> sampleRegion(String id, ImageGradeEditGraph graph,
                                            ImageGradeCrop crop) throws IOException {
        // The crop is converted to pixels on the original's dimensions and limited to 16384
        // pixels, e.g. 128 by 128. The unedited original (neutral graph) and the given graph are
        // both rendered over the crop and sampled. The white-balance readout uses the graded
        // sample's linear RGB with the graph's temperature and tint sliders.
        if (crop == null) throw new IllegalArgumentException("snapshot_crop_invalid");
        Map<String, Object> project = get(id);
        Map<String, Object> doc = document(project);
        Map<String, Object> original = map(doc.get("original"));
        ImageGradeCrop.PixelRect pixels = crop.pixels(
                ((Number) original.get("width")).intValue(),
                ((Number) original.get("height")).intValue());
        if ((long) pixels.width() * pixels.height() > 16_384L) {
            throw new IllegalArgumentException("sample_region_budget");
        }
        ImageGradeRenderEngine.Rendered originalFrame = render(
                id, doc, snapshotGraph(doc, "original"), 4096, "png", 1.0, "snapshot", crop);
        ImageGradeRenderEngine.Rendered current = render(
                id, doc, graph, 4096, "png", 1.0, "snapshot", crop);
        Map<String, Object> sample = ImageGradeSampler
                .sample(decode(current.bytes()));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("original", ImageGradeSampler.sample(decode(originalFrame.bytes())));
        result.put("graded", sample);
        result.put("whiteBalance", ImageGradeSampler.whiteBalance(
                (double[]) sample.get("linearRgb"), graph.globalAdjustments().temperature(),
                graph.globalAdjustments().tint()));
        result.put("crop", crop.toMap());
        result.put("cropPixels", pixels.toMap());
        result.put("canvas", Map.of("width", ((Number) original.get("width")).intValue(),
                "height", ((Number) original.get("height")).intValue()));
        result.put("graphHash", graph.fingerprint());
        result.put("baseDocumentVersion", version(project));
        result.put("workingGeneration", original.get("workingGeneration"));
        return result;
    }

    /** Persist the influence weight of one supported operation in a graph prefix. */
    public Map<String, Object> selectionOverlay(
            String id, ImageGradeEditGraph graph, String operationId, int maxEdge)
            throws IOException {
        // Renders the graph prefix before the first operation with the given id, which is the
        // image that operation receives, and paints each pixel red with opacity proportional to
        // that operation's selection weight. The overlay PNG is stored as a render, and the
        // receipt records both the full graph hash and the prefix hash.
        if (maxEdge < 64 || maxEdge > 4096) {
            throw new IllegalArgumentException("preview_size_invalid");
        }
        Map<String, Object> project = get(id);
        Map<String, Object> doc = document(project);
        int cutoff = -1;
        for (int index = 0; index < graph.operations().size(); index++) {
            if (graph.operations().get(index).operationId().equals(operationId)) {
                cutoff = index;
                break;
            }
        }
        if (cutoff < 0) {
            throw new IllegalArgumentException("selection_operation_invalid");
        }
        // selectionOf builds the pixel weighting from the operation's type and parameters; the
        // operation itself is not applied.
        ImageGradeEditGraph.Operation operation = graph.operations().get(cutoff);
        ImageGradeOperationRegistry.Selection selection = ImageGradeOperationRegistry.selectionOf(
                operation.type(), operation.parameters());
        // The prefix graph is built at schema version 2 and keeps every mask of the full graph.
        ImageGradeEditGraph inputGraph = new ImageGradeEditGraph(
                2, graph.operations().subList(0, cutoff), graph.masks());
        ImageGradeRenderEngine.Rendered source = render(
                id, doc, inputGraph, maxEdge, "png", 1, "fit", null);
        BufferedImage frame = decode(source.bytes());
        int width = frame.getWidth();
        int height = frame.getHeight();
        BufferedImage overlay = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] input = new int[width];
        int[] output = new int[width];
        for (int y = 0; y < height; y++) {
            ImageGradeColorPipeline.readArgb8Row(frame, y, input);
            for (int x = 0; x < width; x++) {
                int pixel = input[x];
                // Each 8-bit channel goes through ImageGradeTransfer.decode to the linear RGB that
                // weightOfLinearRgb takes. Alpha is kept separate and scales the weight.
                double alpha = ((pixel >>> 24) & 0xff) / 255.0;
                double[] linear = new double[] {
                        ImageGradeTransfer.decode((float) (((pixel >>> 16) & 0xff) / 255.0), 8),
                        ImageGradeTransfer.decode((float) (((pixel >>> 8) & 0xff) / 255.0), 8),
                        ImageGradeTransfer.decode((float) ((pixel & 0xff) / 255.0), 8)
                };
                // Opacity is weight times source alpha times 200, so a weight of 1 on an opaque
                // pixel gives alpha 200 of 255 and the image stays visible beneath. The colour is
                // a fixed red.
                int value = (int) Math.round(
                        selection.weightOfLinearRgb(linear) * alpha * 200.0);
                output[x] = (value << 24) | 0x00ff4040;
            }
            overlay.setRGB(0, y, width, 1, output, 0, width);
        }
        byte[] png;
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            // The overlay is encoded as PNG and stored under renders by its hash; frame and
            // overlay are flushed even when encoding fails.
            ImageIO.write(overlay, "png", buffer);
            png = buffer.toByteArray();
        } finally {
            frame.flush();
            overlay.flush();
        }
        String artifactHash = hash(png);
        String artifactPath = "image-grade/renders/" + artifactHash + ".png";
        save(id, artifactPath, png);
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("hash", artifactHash);
        receipt.put("path", artifactPath);
        receipt.put("mimeType", "image/png");
        receipt.put("width", width);
        receipt.put("height", height);
        receipt.put("bytes", png.length);
        receipt.put("view", "selection-overlay");
        receipt.put("operationId", operationId);
        receipt.put("graphHash", graph.fingerprint());
        receipt.put("selectionInputGraphHash", inputGraph.fingerprint());
        receipt.put("baseDocumentVersion", version(project));
        receipt.put("workingGeneration", map(doc.get("original")).get("workingGeneration"));
        return receipt;
    }

    /** Persistent clipping overlay derived from a fit render of the given graph. */
    public Map<String, Object> clippingOverlay(
            String id, ImageGradeEditGraph graph, int maxEdge, String channel)
            throws IOException {
        // The channel must be all, red, green or blue. The graph is rendered at the fit tier,
        // ImageGradeClippingOverlay builds the overlay from it, and the PNG is stored under
        // renders by hash.
        if (maxEdge < 64 || maxEdge > 4096) {
            throw new IllegalArgumentException("preview_size_invalid");
        }
        if (!Set.of("all", "red", "green", "blue").contains(channel)) {
            throw new IllegalArgumentException("clipping_channel_invalid");
        }
        Map<String, Object> project = get(id);
        Map<String, Object> doc = document(project);
        ImageGradeRenderEngine.Rendered source = render(
                id, doc, graph, maxEdge, "png", 1.0, "fit", null);
        BufferedImage overlay = ImageGradeClippingOverlay.render(
                decode(source.bytes()), channel);
        byte[] png;
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            ImageIO.write(overlay, "png", buffer);
            png = buffer.toByteArray();
        } finally {
            overlay.flush();
        }
        String artifactHash = hash(png);
        String artifactPath = "image-grade/renders/" + artifactHash + ".png";
        save(id, artifactPath, png);
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("hash", artifactHash);
        receipt.put("path", artifactPath);
        receipt.put("mimeType", "image/png");
        receipt.put("width", source.width());
        receipt.put("height", source.height());
        receipt.put("bytes", png.length);
        receipt.put("view", "clipping-overlay");
        receipt.put("channel", channel);
        receipt.put("graphHash", source.graphHash());
        receipt.put("renderContract", engine.contract());
        receipt.put("baseDocumentVersion", version(project));
        receipt.put("workingGeneration", map(doc.get("original")).get("workingGeneration"));
        return receipt;
    }

    /**
     * Convenience form that passes the current lastExport as the expected one, so it only catches
     * an export recorded between this read and the write.
     */
    public Map<String, Object> applyAdjustments(
            String id, long expectedVersion, ImageGradeAdjustments adjustments, String source
    ) throws IOException {
        Map<String, Object> project = checked(id, expectedVersion);
        return applyAdjustments(id, expectedVersion, adjustments, source,
                map(document(project).get("lastExport")));
    }

    /**
     * Replaces only the global sliders of the canonical graph, keeps every other operation and
     * mask, and applies the result as a new version.
     */
    public Map<String, Object> applyAdjustments(
            String id, long expectedVersion, ImageGradeAdjustments adjustments, String source,
            Map<String, Object> expectedExport
    ) throws IOException {
        Map<String, Object> project = checked(id, expectedVersion);
        // Reject stale intent before expensive rendering.
        requireExportState(document(project), freezeExportState(expectedExport));
        ImageGradeEditGraph graph = currentGraph(document(project))
                .withGlobalAdjustments(adjustments);
        return applyGraph(id, expectedVersion, graph, source, expectedExport);
    }

    /**
     * Convenience form of applyGraph using the current lastExport as the expected export state.
     */
    public Map<String, Object> applyGraph(
            String id, long expectedVersion, ImageGradeEditGraph graph, String source
    ) throws IOException {
        Map<String, Object> project = checked(id, expectedVersion);
        return applyGraph(id, expectedVersion, graph, source,
                map(document(project).get("lastExport")));
    }

    /**
     * Adopts a graph as the new canonical version. The caller's view of lastExport is frozen
     * first, then the version, export state and 256-version cap are checked. A graph with the same
     * effect returns the project unchanged; otherwise a full-size render is made before the write.
     * Inside the write, export state and capacity are checked again on the disk copy.
     */
    public Map<String, Object> applyGraph(
            String id, long expectedVersion, ImageGradeEditGraph graph, String source,
            Map<String, Object> expectedExport
    ) throws IOException {
        String expectedExportState = freezeExportState(expectedExport);
        Map<String, Object> project = checked(id, expectedVersion);
        Map<String, Object> doc = document(project);
        requireExportState(doc, expectedExportState);
        requireVersionCapacity(doc);
        // A graph with the same effect creates no version, file or write; the caller gets the
        // unchanged project back.
        if (currentGraph(doc).sameEffect(graph)) return project;
        ImageGradeRenderEngine.Rendered rendered = render(
                id, doc, graph, 0, "png", 1, "full");
        return projects.mutateImageGrade(id, expectedVersion, true, disk -> {
            Map<String, Object> next = mutableDocument(disk);
            requireExportState(next, expectedExportState);
            requireVersionCapacity(next);
            adopt(next, graph, persistRender(id, rendered, "renders"), cleanName(source));
            disk.put("imageGrade", next);
            return disk;
        });
    }

    /** Apply one preset to up to 16 projects, reporting the outcome per project. */
    public Map<String, Object> batchApplyPreset(
            String presetId, List<BatchPresetTarget> targets) throws IOException {
        // Default form: the preset replaces the whole canonical graph.
        return batchApplyPreset(presetId, targets, false);
    }

    /** Batch preset application, optionally preserving every edit outside global. */
    public Map<String, Object> batchApplyPreset(
            String presetId, List<BatchPresetTarget> targets,
            boolean preserveNonGlobalEdits) throws IOException {
        // The target-count check and the preset lookup fail the whole batch. After that, each
        // target is processed on its own and its failures are recorded per project.
        if (targets == null || targets.isEmpty() || targets.size() > MAX_BATCH_TARGETS) {
            throw new IllegalArgumentException("batch_target_budget");
        }
        ImageGradeEditGraph graph = ImageGradePresetCatalog.graph(presetId);
        Set<String> seen = new HashSet<>();
        List<Map<String, Object>> results = new ArrayList<>();
        int applied = 0;
        for (BatchPresetTarget target : targets) {
            String id = target == null ? null : target.projectId();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("projectId", id);
            try {
                // Null and repeated project ids count as duplicates, so the second occurrence of
                // an id fails without touching that project again.
                if (id == null || !seen.add(id)) {
                    throw new IllegalArgumentException("batch_target_duplicate");
                }
                Map<String, Object> project = get(id);
                // Without an expected version, the version just read is used, so that target only
                // conflicts with writes made after this read.
                long expected = target.expectedVersion() == null
                        ? version(project) : target.expectedVersion();
                if (document(project).get("original") == null) {
                    throw new IllegalArgumentException("original_missing");
                }
                ImageGradeEditGraph applyGraph = graph;
                // When non-global edits are kept, the preset's operations come first, then the
                // canonical's non-global operations. A clashing id is renamed to id-preserved,
                // then id-preserved-2 and so on; a local curve beside a preset curve becomes
                // curve-preserved. Canonical masks are added when their mask id is not already in
                // the preset.
                if (preserveNonGlobalEdits) {
                    Map<String, Object> canonical = canonical(document(project));
                    List<ImageGradeEditGraph.Operation> preserved =
                            graph(canonical).operations().stream()
                            .filter(operation -> !"global".equals(operation.phase()))
                            .toList();
                    // Nothing is merged when the canonical has neither a non-global operation nor
                    // a mask; the preset graph is then applied as it is.
                    if (!preserved.isEmpty() || !graph(canonical).masks().isEmpty()) {
                        ArrayList<ImageGradeEditGraph.Operation> operations =
                                new ArrayList<>(graph.operations());
                        HashSet<String> operationIds = operations.stream()
                                .map(ImageGradeEditGraph.Operation::operationId)
                                .collect(Collectors.toCollection(HashSet::new));
                        for (ImageGradeEditGraph.Operation operation : preserved) {
                            ImageGradeEditGraph.Operation candidate = operation;
                            if (!operationIds.add(candidate.operationId())) {
                                String base = candidate.operationId() + "-preserved";
                                String replacementId = base;
                                int suffix = 2;
                                while (!operationIds.add(replacementId)) {
                                    replacementId = base + "-" + suffix++;
                                }
                                candidate = new ImageGradeEditGraph.Operation(
                                        replacementId, operation.type(), operation.enabled(),
                                        operation.parameters(), operation.maskId(), operation.phase());
                            }
                            operations.add(candidate);
                        }
                        ArrayList<ImageGradeEditGraph.Mask> masks =
                                new ArrayList<>(graph.masks());
                        for (ImageGradeEditGraph.Mask mask : graph(canonical).masks()) {
                            if (masks.stream().noneMatch(existing ->
                                    existing.maskId().equals(mask.maskId()))) {
                                masks.add(mask);
                            }
                        }
                        // The merged graph is built at schema version 2.
                        applyGraph = new ImageGradeEditGraph(2, operations, masks);
                    }
                }
                // applyGraph checks version, export state and the version cap for each project.
                // When the preset already has the same effect it returns the unchanged project,
                // which still counts as applied.
                Map<String, Object> updated = applyGraph(
                        id, expected, applyGraph, "preset:" + presetId);
                result.put("status", "applied");
                result.put("documentVersion", version(updated));
                result.put("versionId", canonical(document(updated)).get("versionId"));
                applied++;
            } catch (AigcProjectService.VersionConflictException conflict) {
                result.put("status", "failed");
                result.put("error", "revision_conflict");
                result.put("documentVersion", conflict.getDiskVersion());
            } catch (IOException | RuntimeException failure) {
                // Any other failure is reported by its message, or by its class name when the
                // message is null.
                result.put("status", "failed");
                result.put("error", failure.getMessage() == null
                        ? failure.getClass().getSimpleName() : failure.getMessage());
            }
            results.add(result);
        }
        Map<String, Object> outcome = new LinkedHashMap<>();
        outcome.put("presetId", presetId);
        outcome.put("graphHash", graph.fingerprint());
        outcome.put("total", targets.size());
        outcome.put("applied", applied);
        outcome.put("failed", targets.size() - applied);
        outcome.put("results", results);
        return outcome;
    }

    /** Persist new reviewable candidates without applying them or changing canonical pixels. */
    public Map<String, Object> createCandidates(
            String id, long expectedVersion, List<CandidateRequest> requests) throws IOException {
        // One to four requests per call. Each request is resolved against its parent or the
        // canonical graph, then compared with stored candidates and with earlier requests in the
        // batch. The rest are rendered at a 2048 edge and put through the skin-tone gate;
        // survivors are written in one document write, and every other request is reported with
        // its reason.
        if (requests == null || requests.isEmpty() || requests.size() > 4) {
            throw new IllegalArgumentException("candidate_count_budget");
        }
        Map<String, Object> project = checked(id, expectedVersion);
        Map<String, Object> doc = document(project);
        Map<String, Object> canonical = canonical(doc);
        ImageGradeEditGraph canonicalGraph = graph(canonical);
        String generation = generation(doc);
        List<Derived> derived = new ArrayList<>();
        List<Map<String, Object>> rejected = new ArrayList<>();
        List<Map<String, Object>> duplicates = new ArrayList<>();
        for (CandidateRequest request : requests) {
            Map<String, Object> parent = parent(request, doc);
            ImageGradeEditGraph source = parent == null ? canonicalGraph : graph(parent);
            ImageGradeEditGraph candidate = candidateGraph(request, source);
            // A stored candidate counts as the same when it has the same working generation, the
            // same parent id and the same effect. The request is then answered with that
            // candidate's id and render hash instead of a new render.
            Map<String, Object> existing = entries(doc, "candidates").stream()
                    .filter(entry -> generation.equals(entry.get("workingGeneration")))
                    .filter(entry -> Objects.equals(
                            request.parentCandidateId(), entry.get("parentCandidateId")))
                    .filter(entry -> graph(entry).sameEffect(candidate))
                    .findFirst().orElse(null);
            if (existing != null) {
                Map<String, Object> duplicate = new LinkedHashMap<>();
                duplicate.put("name", request.name());
                duplicate.put("reason", "candidate_duplicate_existing");
                duplicate.put("candidateId", existing.get("candidateId"));
                duplicate.put("renderHash", map(existing.get("render")).get("hash"));
                duplicates.add(duplicate);
                continue;
            }
            // Earlier requests in this batch are compared too. A graph with the same effect as its
            // source or as the canonical is a no-op.
            Derived duplicate = derived.stream()
                    .filter(item -> item.graph().sameEffect(candidate))
                    .findFirst().orElse(null);
            if (candidate.sameEffect(source) || candidate.sameEffect(canonicalGraph)
                    || duplicate != null) {
                Map<String, Object> skipped = new LinkedHashMap<>();
                skipped.put("name", request.name());
                skipped.put("reason", duplicate == null ? "candidate_noop" : "candidate_duplicate");
                if (duplicate != null) skipped.put("duplicateOf", duplicate.request().name());
                rejected.add(skipped);
                continue;
            }
            Map<String, Object> graphChange = new LinkedHashMap<>();
            if (parent == null) {
                graphChange.put("fromVersionId", canonical.get("versionId"));
            } else {
                graphChange.put("fromCandidateId", parent.get("candidateId"));
            }
            graphChange.putAll(candidate.changesFrom(source));
            // Candidates without a parent start a new search path. Children inherit their parent's
            // searchPathId, or the parent's own id when the parent has none.
            String searchPathId = parent == null ? UUID.randomUUID().toString()
                    : String.valueOf(parent.getOrDefault("searchPathId", parent.get("candidateId")));
            derived.add(new Derived(request, candidate, graphChange, searchPathId));
        }
        // When nothing new remains, pure duplicates return their matches. Otherwise the method
        // throws candidate_noop, the prefix that calibrate looks for.
        if (derived.isEmpty()) {
            if (!duplicates.isEmpty()) {
                return Map.of("project", project, "candidates", List.of(),
                        "notCreated", rejected, "duplicates", duplicates,
                        "snapshot", candidateSnapshot(expectedVersion, List.of()),
                        "deduplicated", true);
            }
            throw new IllegalArgumentException("candidate_noop: every candidate renders the "
                    + "same as its source or current. adjustments only sets the nine global "
                    + "sliders; send HSL, curves, masks and other operators in editGraph");
        }

        byte[] source = working(id, doc);
        // The skin-tone baseline is a neutral-graph render of the working source, so each
        // candidate is judged against the unedited image, not against its parent.
        ImageGradeRenderEngine.Rendered globalBaseline = scopedRender(id, doc, source,
                ImageGradeEditGraph.fromAdjustments(ImageGradeAdjustments.neutral()),
                2048, "png", 1.0, "candidate", null);
        Map<String, Object> skinToneBaseline = map(globalBaseline.analysis().get("skinTone"));
        List<Derived> rendered = new ArrayList<>();
        List<ImageGradeRenderEngine.Rendered> renders = new ArrayList<>();
        for (Derived candidate : derived) {
            ImageGradeRenderEngine.Rendered render = scopedRender(id, doc, source, candidate.graph(),
                    2048, "png", 1.0, "candidate", null);
            Map<String, Object> skinToneGate = ImageGradeSkinGuard.evaluate(
                    skinToneBaseline, map(render.analysis().get("skinTone")),
                    allowsMonochrome(candidate.graph()));
            if (!Boolean.TRUE.equals(skinToneGate.get("accepted"))) {
                Map<String, Object> skipped = new LinkedHashMap<>();
                skipped.put("name", candidate.request().name());
                skipped.put("reason", "skin_tone_gate");
                skipped.put("skinToneGate", skinToneGate);
                rejected.add(skipped);
                continue;
            }
            rendered.add(candidate);
            renders.add(render);
        }
        // Every candidate failed the skin-tone gate. Nothing is written, and the unchanged project
        // is returned with the reasons.
        if (rendered.isEmpty()) {
            return candidateResult(project, List.of(), rejected, duplicates, expectedVersion);
        }
        List<Map<String, Object>> created = new ArrayList<>();
        // Render files are saved and the gate is evaluated again inside the write. The list then
        // keeps only the newest 48; for example, 47 stored plus 3 new drops the two oldest.
        Map<String, Object> projectSnapshot = projects.mutateImageGrade(id, expectedVersion, false, disk -> {
            Map<String, Object> next = mutableDocument(disk);
            List<Map<String, Object>> candidates = entries(next, "candidates");
            for (int index = 0; index < rendered.size(); index++) {
                Derived candidate = rendered.get(index);
                Map<String, Object> saved = new LinkedHashMap<>();
                saved.put("candidateId", UUID.randomUUID().toString());
                saved.put("baseDocumentVersion", expectedVersion);
                saved.put("baseGraphHash", canonicalGraph.fingerprint());
                saved.put("workingGeneration", generation);
                saved.put("name", candidate.request().name());
                saved.put("reason", candidate.request().reason());
                saved.put("stage", candidate.request().stage());
                saved.put("parentCandidateId", candidate.request().parentCandidateId());
                saved.put("goalId", candidate.request().goalId());
                saved.put("diagnostic", candidate.request().diagnostic());
                saved.put("origin", candidate.request().origin());
                saved.put("searchPathId", candidate.searchPathId());
                saved.put("adjustments", candidate.graph().globalAdjustments().toMap());
                saved.put("editGraph", candidate.graph().toMap());
                saved.put("graphChange", candidate.graphChange());
                saved.put("render", persistRender(id, renders.get(index), "renders"));
                saved.put("skinToneBaseline", skinToneBaseline);
                saved.put("skinToneGate", ImageGradeSkinGuard.evaluate(
                        skinToneBaseline, map(renders.get(index).analysis().get("skinTone")),
                        allowsMonochrome(candidate.graph())));
                saved.put("createdAt", System.currentTimeMillis());
                candidates.add(saved);
                created.add(saved);
            }
            next.put("candidates", List.copyOf(
                    candidates.subList(Math.max(0, candidates.size() - MAX_CANDIDATES), candidates.size())));
            disk.put("imageGrade", next);
            return disk;
        });
        return candidateResult(projectSnapshot, created, rejected, duplicates, expectedVersion);
    }

    /**
     * Assembles the createCandidates reply. deduplicated appears only when at least one request
     * matched a stored candidate.
     */
    private Map<String, Object> candidateResult(
            Map<String, Object> projectSnapshot, List<Map<String, Object>> created,
            List<Map<String, Object>> rejected, List<Map<String, Object>> duplicates,
            long expectedVersion) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("project", projectSnapshot);
        result.put("candidates", created);
        result.put("notCreated", rejected);
        result.put("duplicates", duplicates);
        result.put("snapshot", candidateSnapshot(expectedVersion, created));
        if (!duplicates.isEmpty()) {
            result.put("deduplicated", true);
        }
        return result;
    }

    /** Deterministically render existing candidates under the current render and source. */
    public Map<String, Object> upgradeCandidates(
            String id, long expectedVersion, List<String> candidateIds) throws IOException {
        // Ids must be one to four distinct, non-blank values. Each candidate must be upgradable:
        // its render contract or missing source stamp is outdated, but its working source is still
        // current. Upgrades are rendered again under the present engine and the skin-tone gate and
        // stored as new candidates, and the old entries are kept.
        if (candidateIds == null || candidateIds.isEmpty()
                || candidateIds.size() > 4
                || candidateIds.stream().anyMatch(value -> value == null || value.isBlank())
                || candidateIds.stream().distinct().count() != candidateIds.size()) {
            throw new IllegalArgumentException("candidate_count_budget");
        }
        Map<String, Object> project = checked(id, expectedVersion);
        Map<String, Object> doc = document(project);
        List<Map<String, Object>> sources = new ArrayList<>();
        List<ImageGradeEditGraph> graphs = new ArrayList<>();
        for (String candidateId : candidateIds) {
            Map<String, Object> candidate = candidate(doc, candidateId);
            if (!upgradable(doc, candidate)) {
                throw new IllegalArgumentException("candidate_upgrade_unavailable: the candidate "
                        + "is already current or belongs to another working source; read and "
                        + "choose an upgradable candidate or create new candidates");
            }
            sources.add(candidate);
            graphs.add(graph(candidate));
        }
        String generation = generation(doc);
        byte[] source = working(id, doc);
        ImageGradeRenderEngine.Rendered globalBaseline = scopedRender(id, doc, source,
                ImageGradeEditGraph.fromAdjustments(ImageGradeAdjustments.neutral()),
                2048, "png", 1.0, "candidate", null);
        Map<String, Object> skinToneBaseline = map(globalBaseline.analysis().get("skinTone"));
        List<Map<String, Object>> accepted = new ArrayList<>();
        List<ImageGradeEditGraph> acceptedGraphs = new ArrayList<>();
        List<ImageGradeRenderEngine.Rendered> renders = new ArrayList<>();
        List<Map<String, Object>> rejected = new ArrayList<>();
        for (int index = 0; index < sources.size(); index++) {
            Map<String, Object> candidate = sources.get(index);
            ImageGradeEditGraph graph = graphs.get(index);
            ImageGradeRenderEngine.Rendered render = scopedRender(
                    id, doc, source, graph, 2048, "png", 1.0, "candidate", null);
            Map<String, Object> skinToneGate = ImageGradeSkinGuard.evaluate(
                    skinToneBaseline, map(render.analysis().get("skinTone")),
                    allowsMonochrome(graph));
            if (!Boolean.TRUE.equals(skinToneGate.get("accepted"))) {
                rejected.add(Map.of("candidateId", candidate.get("candidateId"),
                        "reason", "skin_tone_gate", "skinToneGate", skinToneGate));
                continue;
            }
            accepted.add(candidate);
            acceptedGraphs.add(graph);
            renders.add(render);
        }
        if (accepted.isEmpty()) {
            return Map.of("project", project, "candidates", List.of(),
                    "notCreated", rejected,
                    "snapshot", candidateSnapshot(expectedVersion, List.of()));
        }
        List<Map<String, Object>> replacements = new ArrayList<>();
        Map<String, Object> snapshot = projects.mutateImageGrade(id, expectedVersion, false, disk -> {
            Map<String, Object> next = mutableDocument(disk);
            List<Map<String, Object>> candidates = entries(next, "candidates");
            // Every requested id must still exist on the disk copy, or the write fails with
            // candidate_unavailable.
            for (String candidateId : candidateIds) {
                candidate(next, candidateId);
            }
            Set<String> retained = new HashSet<>(candidateIds);
            for (int index = 0; index < accepted.size(); index++) {
                Map<String, Object> prior = accepted.get(index);
                // A replacement copies every field of the old entry, overrides id, generation,
                // graph, render, skin-tone data and time, and records what it was upgraded from.
                Map<String, Object> replacement = new LinkedHashMap<>(prior);
                replacement.put("candidateId", UUID.randomUUID().toString());
                replacement.put("workingGeneration", generation);
                replacement.put("editGraph", acceptedGraphs.get(index).toMap());
                replacement.put("adjustments", acceptedGraphs.get(index).globalAdjustments().toMap());
                replacement.put("render", persistRender(id, renders.get(index), "renders"));
                replacement.put("skinToneBaseline", skinToneBaseline);
                replacement.put("skinToneGate", ImageGradeSkinGuard.evaluate(
                        skinToneBaseline, map(renders.get(index).analysis().get("skinTone")),
                        allowsMonochrome(acceptedGraphs.get(index))));
                replacement.put("createdAt", System.currentTimeMillis());
                replacement.put("upgradedFrom", Map.of(
                        "candidateId", prior.get("candidateId"),
                        "renderContract", map(prior.get("render")).get("renderContract"),
                        "sourceStampMissing", prior.get("workingGeneration") == null));
                retained.add(String.valueOf(replacement.get("candidateId")));
                candidates.add(replacement);
                replacements.add(replacement);
            }
            // Trimming to 48 removes the oldest entries outside retained. retained holds the
            // requested ids and the new ids, at most eight, so entries outside it always remain to
            // drop.
            while (candidates.size() > MAX_CANDIDATES) {
                int index = 0;
                while (retained.contains(String.valueOf(candidates.get(index).get("candidateId")))) {
                    index++;
                }
                candidates.remove(index);
            }
            next.put("candidates", List.copyOf(candidates));
            disk.put("imageGrade", next);
            return disk;
        });
        return Map.of("project", snapshot, "candidates", replacements,
                "notCreated", rejected,
                "snapshot", candidateSnapshot(expectedVersion, replacements));
    }

    /**
     * A request that passed the checks, with its resolved graph, its change summary against the
     * source, and its search path id.
     */
    private record Derived(CandidateRequest request, ImageGradeEditGraph graph,
                           Map<String, Object> graphChange, String searchPathId) {}

    /**
     * Applicable means made from the current working generation under the current render contract;
     * only such candidates can be applied or used as parents.
     */
    private boolean applicable(Map<String, Object> doc, Map<String, Object> candidate) {
        return generation(doc).equals(candidate.get("workingGeneration"))
                && engine.contract().equals(map(candidate.get("render")).get("renderContract"));
    }

    /**
     * Upgradable means an original exists, the candidate is not applicable, and its generation is
     * missing or current, so only the render contract or a missing stamp makes it out of date.
     * Candidates of a replaced original are neither applicable nor upgradable.
     */
    private boolean upgradable(Map<String, Object> doc, Map<String, Object> candidate) {
        return doc.get("original") != null
                && !applicable(doc, candidate)
                && (candidate.get("workingGeneration") == null
                || generation(doc).equals(candidate.get("workingGeneration")));
    }

    /**
     * Ids of candidates that can be applied right away.
     */
    public List<String> applicableCandidateIds(Map<String, Object> project) {
        Map<String, Object> doc = document(project);
        return entries(doc, "candidates").stream()
                .filter(candidate -> applicable(doc, candidate))
                .map(candidate -> String.valueOf(candidate.get("candidateId"))).toList();
    }

    /**
     * Ids of candidates that upgradeCandidates would accept.
     */
    public List<String> upgradableCandidateIds(Map<String, Object> project) {
        Map<String, Object> doc = document(project);
        return entries(doc, "candidates").stream()
                .filter(candidate -> upgradable(doc, candidate))
                .map(candidate -> String.valueOf(candidate.get("candidateId"))).toList();
    }

    /**
     * A stale candidate gets an error that names the next step: upgrade when only the contract or
     * stamp is old, or new candidates when the source changed.
     */
    private void requireApplicable(Map<String, Object> doc, Map<String, Object> candidate) {
        if (!applicable(doc, candidate)) {
            throw new IllegalArgumentException("candidate_stale: "
                    + (upgradable(doc, candidate)
                    ? "the render contract or source stamp is outdated; use "
                    + "upgradeCandidates with this candidateId, inspect the "
                    + "returned new candidate, then apply its new ID"
                    : "the working source has changed; preserve the current image "
                    + "and create new candidates"));
        }
    }

    /**
     * Resolves a candidate to its graph for applying, after the staleness check and a re-run of
     * the skin-tone gate on its stored baseline and render analysis. Entries without a stored
     * baseline skip the gate.
     */
    public ImageGradeEditGraph candidateTarget(Map<String, Object> project, String id) {
        Map<String, Object> doc = document(project);
        Map<String, Object> candidate = candidate(doc, id);
        requireApplicable(doc, candidate);
        ImageGradeEditGraph graph = graph(candidate);
        Map<String, Object> baseline = map(candidate.get("skinToneBaseline"));
        if (!baseline.isEmpty()) {
            Map<String, Object> skinToneGate = ImageGradeSkinGuard.evaluate(
                    baseline, map(map(map(candidate.get("render")).get("analysis")).get("skinTone")),
                    allowsMonochrome(graph));
            if (!Boolean.TRUE.equals(skinToneGate.get("accepted"))) {
                throw new IllegalArgumentException("skin_tone_gate: candidate "
                        + "changes protected skin-tone metrics; inspect skinToneGate "
                        + "in the difference view");
            }
        }
        return graph;
    }

    private static boolean allowsMonochrome(ImageGradeEditGraph graph) {
        // Full desaturation is treated as an intentional monochrome edit,
        // which the skin-tone gate is told to allow.
        return graph.globalAdjustments().saturation() <= -100.0;
    }

    /**
     * Looks up a stored version's graph by id; a null or unknown id gives version_unavailable.
     */
    public static ImageGradeEditGraph versionTarget(Map<String, Object> project, String id) {
        return graph(entries(document(project), "versions").stream()
                .filter(entry -> id != null && id.equals(entry.get("versionId")))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("version_unavailable")));
    }

    /**
     * Graph of the canonical entry; throws original_unavailable before the first import.
     */
    public static ImageGradeEditGraph canonicalGraph(Map<String, Object> project) {
        return currentGraph(document(project));
    }

    public Map<String, Object> applyCandidate(String id, long expectedVersion, String candidateId)
            throws IOException {
        Map<String, Object> project = checked(id, expectedVersion);
        return applyCandidate(id, expectedVersion, candidateId,
                map(document(project).get("lastExport")));
    }

    /**
     * The export state is checked before the skin-tone gate runs. applyGraph then checks
     * everything again and records the source as candidate: plus the id.
     */
    public Map<String, Object> applyCandidate(String id, long expectedVersion, String candidateId,
                                              Map<String, Object> expectedExport)
            throws IOException {
        Map<String, Object> project = checked(id, expectedVersion);
        requireExportState(document(project), freezeExportState(expectedExport));
        ImageGradeEditGraph graph = candidateTarget(project, candidateId);
        return applyGraph(id, expectedVersion, graph, "candidate:" + candidateId, expectedExport);
    }

    public Map<String, Object> restoreVersion(String id, long expectedVersion, String versionId)
            throws IOException {
        Map<String, Object> project = checked(id, expectedVersion);
        return restoreVersion(id, expectedVersion, versionId,
                map(document(project).get("lastExport")));
    }

    /**
     * Restore recorded with a restore: source.
     */
    public Map<String, Object> restoreVersion(String id, long expectedVersion, String versionId,
                                              Map<String, Object> expectedExport)
            throws IOException {
        return restore(id, expectedVersion, versionId, "restore:", expectedExport);
    }

    /** Same as {@link #restoreVersion}, recorded with a "rollback:" source. */
    public Map<String, Object> rollback(String id, long expectedVersion, String versionId)
            throws IOException {
        Map<String, Object> project = checked(id, expectedVersion);
        return rollback(id, expectedVersion, versionId,
                map(document(project).get("lastExport")));
    }

    /** Same as {@link #restoreVersion}, recorded with a "rollback:" source. */
    public Map<String, Object> rollback(
            String id, long expectedVersion, String versionId, Map<String, Object> expectedExport)
            throws IOException {
        return restore(id, expectedVersion, versionId, "rollback:", expectedExport);
    }

    /**
     * Restores a stored version's graph as canonical. After the export check a full render is
     * made, and inside the write the version must still exist on disk. With 256 versions stored,
     * the canonical is replaced under the restored version id and no entry is appended. Below the
     * cap a new version is appended, so restoring also works at the cap.
     */
    private Map<String, Object> restore(String id, long expectedVersion, String versionId,
                                        String sourcePrefix, Map<String, Object> expectedExport)
            throws IOException {
        String expectedExportState = freezeExportState(expectedExport);
        Map<String, Object> project = checked(id, expectedVersion);
        Map<String, Object> doc = document(project);
        requireExportState(doc, expectedExportState);
        ImageGradeEditGraph target = versionTarget(project, versionId);
        ImageGradeRenderEngine.Rendered rendered = render(
                id, doc, target, 0, "png", 1, "full");
        return projects.mutateImageGrade(id, expectedVersion, true, disk -> {
            Map<String, Object> next = mutableDocument(disk);
            requireExportState(next, expectedExportState);
            versionTarget(disk, versionId);
            Map<String, Object> receipt = persistRender(id, rendered, "renders");
            String source = cleanName(sourcePrefix + versionId);
            if (entries(next, "versions").size() >= MAX_VERSIONS) {
                next.put("canonical", canonicalEntry(
                        next, target, receipt, source, versionId));
            } else {
                adopt(next, target, receipt, source);
            }
            disk.put("imageGrade", next);
            return disk;
        });
    }

    /**
     * Technical triage of the canonical or a candidate render, optionally limited to a crop or
     * mask; read-only.
     */
    public Map<String, Object> triage(String id, String candidateId,
                                      ImageGradeCalibrationIntent intent,
                                      ImageGradeCrop crop, String maskHash) throws IOException {
        Map<String, Object> doc = document(get(id));
        Map<String, Object> selected = candidateId == null ? canonical(doc) : candidate(doc, candidateId);
        return ImageGradeTriage.evaluate(regionAnalysis(
                id, map(selected.get("render")), "renders", crop, maskHash), intent);
    }

    /**
     * Returns the stored full-frame analysis without rendering; an entry without a render gives an
     * empty map.
     */
    public Map<String, Object> analysis(String id, String candidateId) throws IOException {
        Map<String, Object> doc = document(get(id));
        Map<String, Object> selected = candidateId == null ? canonical(doc) : candidate(doc, candidateId);
        return map(map(selected.get("render")).get("analysis"));
    }

    /**
     * Export without a size bound (maxEdge 0).
     */
    public Map<String, Object> export(
            String id, long expectedVersion, String format, double quality, String fileName)
            throws IOException {
        return export(id, expectedVersion, format, quality, 0, fileName);
    }

    /**
     * maxEdge must be 0, the value full-size renders use in this class, or one of three fixed
     * bounds. A previous export with identical parameters whose file still verifies is reused
     * without rendering.
     */
    public Map<String, Object> export(
            String id, long expectedVersion, String format, double quality, int maxEdge,
            String fileName)
            throws IOException {
        if (!List.of(0, 1024, 2048, 4096).contains(maxEdge)) {
            throw new IllegalArgumentException("export_size_invalid");
        }
        Map<String, Object> project = checked(id, expectedVersion);
        Map<String, Object> doc = document(project);
        Map<String, Object> canonical = canonical(doc);
        Map<String, Object> reusable = reusablePreviousExport(
                id, doc, canonical, format, quality, maxEdge, expectedVersion);
        return export(id, expectedVersion, format, quality, maxEdge, fileName,
                map(doc.get("lastExport")), reusable);
    }

    /**
     * The last export is reused only when format, maxEdge, quality (compared exactly), document
     * version, canonical version id and graph hash all match. The exported file must also still
     * exist with the recorded size, hash and type.
     */
    private Map<String, Object> reusablePreviousExport(
            String id, Map<String, Object> doc, Map<String, Object> current,
            String format, double quality, int maxEdge, long expectedVersion) {
        Map<String, Object> previous = map(doc.get("lastExport"));
        return !previous.isEmpty()
                && format.equals(previous.get("format"))
                && previous.get("exportId") instanceof String
                && previous.get("maxEdge") instanceof Number previousEdge
                && previousEdge.intValue() == maxEdge
                && previous.get("quality") instanceof Number previousQuality
                && Double.compare(previousQuality.doubleValue(), quality) == 0
                && previous.get("documentVersion") instanceof Number previousVersion
                && previousVersion.longValue() == expectedVersion
                && Objects.equals(current.get("versionId"), previous.get("versionId"))
                && Objects.equals(map(current.get("render")).get("graphHash"),
                previous.get("graphHash"))
                && exportArtifactMatches(id, previous)
                ? previous : null;
    }

    /**
     * Only jpeg, png and png16 outputs are tagged; any other format is returned unchanged. The new
     * Rendered keeps every field except the bytes.
     */
    private ImageGradeRenderEngine.Rendered withExportIcc(
            ImageGradeRenderEngine.Rendered rendered, String format) throws IOException {
        if (!"jpeg".equals(format) && !"png".equals(format)
                && !"png16".equals(format)) {
            return rendered;
        }
        // Attach the export display profile to the final encoded bytes.
        byte[] tagged = JavaImageIoImageGradeRenderEngine.attachExportIcc(rendered.bytes(), format);
        return new ImageGradeRenderEngine.Rendered(
                tagged, rendered.mimeType(), rendered.width(), rendered.height(),
                rendered.analysis(), rendered.colorManagement(), rendered.previewTier(),
                rendered.tileSize(), rendered.authoritative(), rendered.graphHash());
    }

    /**
     * Tries to build a full-size export from the canonical's persisted PNG instead of rendering.
     * This is allowed only for jpeg and png, with an 8-bit working source and a render made under
     * the current contract; otherwise it returns null and a fresh render is made. Formats other
     * than jpeg, png and png16, and jpeg or png quality outside 0.1..1.0, are refused here.
     */
    private ImageGradeRenderEngine.Rendered reusableExport(
            String id, Map<String, Object> doc, Map<String, Object> current,
            String format, double quality) throws IOException {
        if (!"jpeg".equals(format) && !"png".equals(format)) {
            if (!"png16".equals(format)) {
                throw new IllegalArgumentException("export_format_invalid");
            }
            // PNG16 exports are always rendered fresh.
            return null;
        }
        if (!Double.isFinite(quality) || quality < 0.1 || quality > 1.0) {
            throw new IllegalArgumentException("export_format_invalid");
        }
        Map<String, Object> original = map(doc.get("original"));
        // An 8-bit persisted render cannot stand in for a >8-bit working source.
        if (((Number) original.getOrDefault("workingBitDepth", 8)).intValue() > 8) return null;
        Map<String, Object> persisted = map(current.get("render"));
        if (persisted.isEmpty() || !"image/png".equals(persisted.get("mimeType"))
                || !engine.contract().equals(persisted.get("renderContract"))) return null;
        // Reuse the persisted canonical PNG and re-analyze it at export stage.
        Artifact artifact = readArtifact(id, "renders", (String) persisted.get("hash"));
        BufferedImage png = decode(artifact.bytes());
        ImageGradeRenderEngine.Rendered rendered;
        try {
            // PNG reuses the stored bytes unchanged, so quality has no effect. The analysis is
            // redone on the decoded image and labelled as the full-resolution output.
            if ("png".equals(format)) {
                Map<String, Object> analysis = ImageGradeQualityAnalyzer.analyze(png);
                analysis.put("analysisStage", "full-resolution-output");
                analysis.put("sourceTransparentPixelRatio", analysis.get("transparentPixelRatio"));
                analysis.put("sourceMeanAlpha", analysis.get("meanAlpha"));
                rendered = new ImageGradeRenderEngine.Rendered(
                        artifact.bytes(), "image/png", png.getWidth(), png.getHeight(), analysis,
                        map(persisted.get("colorManagement")), "export", 256, true,
                        (String) persisted.get("graphHash"));
            } else {
                // JPEG is encoded from the stored PNG at the requested quality.
                byte[] encoded = JavaImageIoImageGradeRenderEngine.encodeForExport(png, quality);
                BufferedImage jpegDecoded = decode(encoded);
                try {
                    // Analyze the decoded JPEG rather than the source PNG.
                    Map<String, Object> analysis = ImageGradeQualityAnalyzer.analyze(jpegDecoded);
                    analysis.put("analysisStage", "decoded-artifact");
                    rendered = new ImageGradeRenderEngine.Rendered(
                            encoded, "image/jpeg", png.getWidth(), png.getHeight(), analysis,
                            map(persisted.get("colorManagement")), "export", 256, true,
                            (String) persisted.get("graphHash"));
                } finally {
                    jpegDecoded.flush();
                }
            }
        } finally {
            png.flush();
        }
        return rendered;
    }

    /**
     * Public full-size export that never reuses the previous export's file.
     */
    public Map<String, Object> export(
            String id,
            long expectedVersion,
            String format,
            double quality,
            String fileName,
            Map<String, Object> expectedExport
    ) throws IOException {
        return export(id, expectedVersion, format, quality, 0, fileName,
                expectedExport, null);
    }

    /**
     * The exported bytes come from one of three places: a previous export's receipt (no new file),
     * the canonical's persisted render for full-size jpeg or png, or a fresh render. New bytes get
     * the export ICC profile and are saved under exports. The write records a new exportId, the
     * inputs, and reusedFromExportId when the old file was reused.
     */
    private Map<String, Object> export(
            String id,
            long expectedVersion,
            String format,
            double quality,
            int maxEdge,
            String fileName,
            Map<String, Object> expectedExport,
            Map<String, Object> reusableExport
    ) throws IOException {
        String expectedExportState = freezeExportState(expectedExport);
        Map<String, Object> project = checked(id, expectedVersion);
        Map<String, Object> doc = document(project);
        requireExportState(doc, expectedExportState);
        Map<String, Object> canonical = canonical(doc);
        // Reuse of the persisted render is tried only for full-size exports without a reusable
        // previous export.
        ImageGradeRenderEngine.Rendered prepared = reusableExport == null
                ? maxEdge == 0
                ? reusableExport(id, doc, canonical, format, quality)
                : null : null;
        if (prepared == null
                && reusableExport == null) {
            prepared = render(id, doc, graph(canonical),
                    maxEdge, format, quality, "export");
        }
        ImageGradeRenderEngine.Rendered rendered = reusableExport == null
                ? withExportIcc(prepared, format) : null;
        // The export state is compared again on the disk copy, so an export recorded after this
        // request read the document makes this write fail with export_conflict.
        return projects.mutateImageGrade(id, expectedVersion, false, disk -> {
            Map<String, Object> next = mutableDocument(disk);
            requireExportState(next, expectedExportState);
            Map<String, Object> receipt = reusableExport == null
                    ? persistRender(id, rendered, "exports")
                    : new LinkedHashMap<>(reusableExport);
            if (reusableExport != null) {
                receipt.put("reusedFromExportId", reusableExport.get("exportId"));
            }
            // Every export gets a new id, even when the file was reused.
            receipt.put("exportId", UUID.randomUUID().toString());
            receipt.put("versionId", canonical.get("versionId"));
            receipt.put("documentVersion", expectedVersion);
            receipt.put("format", format);
            receipt.put("maxEdge", maxEdge);
            receipt.put("quality", quality);
            receipt.put("metadataCopied", false);
            receipt.put("source", cleanName(fileName));
            receipt.put("createdAt", System.currentTimeMillis());
            next.put("lastExport", receipt);
            disk.put("imageGrade", next);
            return disk;
        });
    }

    /**
     * A reference is size-checked, converted and rendered through the neutral graph as a 1024-edge
     * snapshot. The write stores it under references, without a file extension, together with its
     * source type, and refuses a ninth reference.
     */
    public Map<String, Object> importReference(
            String id, String fileName, long expectedVersion, byte[] bytes) throws IOException {
        checked(id, expectedVersion);
        sourceBudget(bytes);
        ImageGradeSourceImporter.Imported imported = sourceImporter.importSource(bytes);
        // References are normalized to a neutral, bounded snapshot render for analysis.
        ImageGradeRenderEngine.Rendered rendered = engine.render(
                imported.bytes(), ImageGradeEditGraph.fromAdjustments(ImageGradeAdjustments.neutral()),
                1024, "png", 1, "snapshot");
        return projects.mutateImageGrade(id, expectedVersion, true, disk -> {
            Map<String, Object> next = mutableDocument(disk);
            List<Map<String, Object>> references = entries(next, "references");
            if (references.size() >= MAX_REFERENCES)
                throw new IllegalArgumentException("reference_count_budget");
            Map<String, Object> reference = persistRender(id, rendered, "references");
            reference.put("name", cleanName(fileName));
            reference.put("sourceMimeType", imported.sourceMimeType());
            reference.put("importConversion", imported.metadata());
            references.add(reference);
            next.put("references", List.copyOf(references));
            disk.put("imageGrade", next);
            return disk;
        });
    }

    /**
     * The mask is normalized first and stored under the hash of the normalized PNG, so importing
     * the same mask again adds no second entry. A new entry is refused once 32 exist.
     */
    public Map<String, Object> importMask(
            String id,
            String fileName,
            long expectedVersion,
            byte[] bytes
    ) throws IOException {
        checked(id, expectedVersion);
        ImageGradeMaskArtifactService.Normalized normalized =
                ImageGradeMaskArtifactService.normalize(bytes);
        String artifactHash = hash(normalized.bytes());
        String path = "image-grade/masks/" + artifactHash + ".png";
        save(id, path, normalized.bytes());
        return projects.mutateImageGrade(id, expectedVersion, true, disk -> {
            Map<String, Object> next = mutableDocument(disk);
            List<Map<String, Object>> artifacts = entries(next, "maskArtifacts");
            if (artifacts.stream().noneMatch(entry -> artifactHash.equals(entry.get("hash")))) {
                if (artifacts.size() >= 32) {
                    throw new IllegalArgumentException("mask_artifact_budget");
                }
                artifacts.add(Map.of(
                        "hash", artifactHash,
                        "path", path,
                        "name", cleanName(fileName),
                        "mimeType", "image/png",
                        "width", normalized.width(),
                        "height", normalized.height(),
                        "bytes", normalized.bytes().length
                ));
            }
            next.put("maskArtifacts", List.copyOf(artifacts));
            disk.put("imageGrade", next);
            return disk;
        });
    }

    /** Import one validated display LUT into the project. */
    public Map<String, Object> importLut(
            String id, String fileName, long expectedVersion, byte[] bytes) throws IOException {
        // The cube text must parse. The file is named and registered by the parser's hash,
        // identical LUTs are registered once, and a seventeenth distinct LUT is refused.
        checked(id, expectedVersion);
        ImageGradeCubeLut.CubeLut parsed = ImageGradeCubeLut.parse(bytes);
        String path = "image-grade/luts/" + parsed.hash() + ".cube";
        save(id, path, bytes);
        return projects.mutateImageGrade(id, expectedVersion, true, disk -> {
            Map<String, Object> next = mutableDocument(disk);
            List<Map<String, Object>> artifacts = entries(next, "lutArtifacts");
            if (artifacts.stream().noneMatch(entry -> parsed.hash().equals(entry.get("hash")))) {
                if (artifacts.size() >= MAX_LUTS) {
                    throw new IllegalArgumentException("display_lut_count_budget");
                }
                Map<String, Object> artifact = new LinkedHashMap<>();
                artifact.put("hash", parsed.hash());
                artifact.put("path", path);
                artifact.put("name", cleanName(fileName));
                artifact.put("title", parsed.title());
                artifact.put("mimeType", "text/plain");
                artifact.put("format", "cube-3d");
                artifact.put("size", parsed.size());
                artifact.put("bytes", bytes.length);
                artifact.put("inputColorSpace", "display-sRGB");
                artifact.put("outputColorSpace", "display-sRGB");
                artifacts.add(artifact);
            }
            next.put("lutArtifacts", List.copyOf(artifacts));
            disk.put("imageGrade", next);
            return disk;
        });
    }

    /**
     * Checks request metadata (name 1 to 128 characters, reason at most 1024, a known stage) and
     * resolves the parent candidate. A parent must be applicable, and its stage may not be later
     * than the child's; a global child of a finish parent is refused. Returns null for requests
     * without a parent.
     */
    private Map<String, Object> parent(
            CandidateRequest request, Map<String, Object> doc) {
        if (request == null || request.name() == null || request.name().isBlank()
                || request.name().length() > 128 || request.reason() == null
                || request.reason().length() > 1024 || !STAGES.contains(request.stage())) {
            throw new IllegalArgumentException("candidate_metadata_invalid");
        }
        if (request.parentCandidateId() == null || request.parentCandidateId().isBlank()) {
            return null;
        }
        Map<String, Object> parent = candidate(doc, request.parentCandidateId());
        requireApplicable(doc, parent);
        if (STAGES.indexOf(String.valueOf(parent.getOrDefault("stage", "global")))
                > STAGES.indexOf(request.stage())) {
            throw new IllegalArgumentException("candidate_stage_invalid");
        }
        return parent;
    }

    /**
     * A non-empty editGraph wins over adjustments; otherwise the adjustments replace only the
     * source's global sliders. Either way the result must leave everything outside the request's
     * stage identical to the source, and the error lists the source operations to copy unchanged.
     */
    private static ImageGradeEditGraph candidateGraph(
            CandidateRequest request,
            ImageGradeEditGraph source
    ) {
        ImageGradeEditGraph candidate;
        if (request.editGraph() != null && !request.editGraph().isEmpty()) {
            candidate = ImageGradeEditGraph.from(request.editGraph(),
                    source.globalAdjustments());
        } else if (request.adjustments() != null) {
            // Convenience path: adjustments are only the nine global sliders.
            // The source's HSL, curves, masks and other supported operators must
            // still be kept. Copy a prior candidate's editGraph to change them.
            candidate = source.withGlobalAdjustments(
                    ImageGradeAdjustments.from(request.adjustments()));
        } else {
            throw new IllegalArgumentException("candidate_graph_required");
        }
        if (!candidate.sameEffectOutside(request.stage(), source)) {
            List<String> sourceOperations = source.describeEffectOutside(request.stage());
            throw new IllegalArgumentException("candidate_stage_frozen: a "
                    + request.stage() + " candidate may change only " + request.stage()
                    + "-phase operations; copy these source operations unchanged: "
                    + (sourceOperations.isEmpty() ? "none" : String.join(", ", sourceOperations)));
        }
        return candidate;
    }

    /**
     * Turns created candidates into snapshot image entries. Each entry copies the render receipt
     * and adds an imageId made of candidate id and render hash.
     */
    private Map<String, Object> candidateSnapshot(
            long documentVersion, List<Map<String, Object>> candidates
    ) {
        List<Map<String, Object>> images = new ArrayList<>();
        for (Map<String, Object> entry : candidates) {
            String id = String.valueOf(entry.get("candidateId"));
            Map<String, Object> image = new LinkedHashMap<>(map(entry.get("render")));
            image.put("imageId", id + ":" + image.get("hash"));
            image.put("target", id);
            images.add(image);
        }
        return Map.of("available", true, "documentVersion", documentVersion,
                "images", images, "renderContract", engine.contract());
    }

    /** Render bounded original/current/candidate frames and optional pixel difference. */
    public Map<String, Object> snapshot(String id, List<String> targets) throws IOException {
        // Whole-frame snapshot at a 1024 edge, without a difference base.
        return snapshot(id, targets, null, 1024);
    }

    public Map<String, Object> snapshot(String id, List<String> targets,
                                        ImageGradeCrop crop, int maxEdge)
            throws IOException {
        return snapshot(id, targets, crop, maxEdge, null);
    }

    /**
     * One to four targets, each original, current or a candidate id, rendered with a long edge of
     * 64 to 2048. Results go through the snapshot cache under a key built from the document
     * version, working generation, render and analysis contracts, each target's name and graph
     * fingerprint, the difference base, the crop and the size.
     */
    public Map<String, Object> snapshot(String id, List<String> targets,
                                        ImageGradeCrop crop, int maxEdge,
                                        String differenceFrom)
            throws IOException {
        if (targets == null || targets.isEmpty() || targets.size() > 4) {
            throw new IllegalArgumentException("snapshot_count_budget");
        }
        if (maxEdge < 64 || maxEdge > 2048) {
            throw new IllegalArgumentException("snapshot_size_invalid");
        }
        Map<String, Object> project = get(id);
        Map<String, Object> doc = document(project);
        List<ImageGradeEditGraph> targetGraphs = targets.stream()
                .map(target -> snapshotGraph(doc, target))
                .toList();
        List<String> targetIdentities = new ArrayList<>();
        for (int index = 0; index < targets.size(); index++) {
            // Each identity pairs the target name with its graph fingerprint, so current gets a
            // different key after a new version even though its name is unchanged.
            targetIdentities.add(targets.get(index)
                    + ":" + targetGraphs.get(index).fingerprint());
        }
        ImageGradeEditGraph differenceGraph = differenceFrom == null
                ? null : snapshotGraph(doc, differenceFrom);
        String differenceIdentity = differenceFrom == null
                ? null : differenceFrom + ":" + differenceGraph.fingerprint();
        ImageGradeSnapshotCache.Key key = new ImageGradeSnapshotCache.Key(
                id, version(project), generation(doc), engine.contract(),
                "image-grade-technical-v3",
                targetIdentities, differenceIdentity, crop, maxEdge);
        // The rendering below runs inside the supplier handed to the snapshot cache with this key.
        return snapshots.get(key, () -> {
        byte[] source = working(id, doc);
        // With a difference base, the base is rendered once and each target is compared with it
        // instead of being stored as a plain image.
        ImageGradeRenderEngine.Rendered base = differenceGraph == null
                ? null
                : scopedRender(id, doc, source, differenceGraph, maxEdge, "png", 1.0,
                "snapshot", crop);
        List<Map<String, Object>> images = new ArrayList<>();
        for (int index = 0; index < targets.size(); index++) {
            String target = targets.get(index);
            ImageGradeEditGraph graph = targetGraphs.get(index);
            ImageGradeRenderEngine.Rendered rendered = scopedRender(id, doc, source, graph,
                    maxEdge, "png", 1.0, "snapshot", crop);
            Map<String, Object> image;
            if (base == null) {
                image = persistRender(id, rendered, "renders");
                image.put("imageId", target + ":" + image.get("hash"));
                image.put("target", target);
            } else {
                // Difference images are stored under renders by hash and carry the comparison
                // metrics and a skin-tone gate of the target against the base.
                ImageGradeDifference.Result diff = ImageGradeDifference.compare(
                        decode(base.bytes()), decode(rendered.bytes()), crop);
                String hash = hash(diff.png());
                String path = "image-grade/renders/" + hash + ".png";
                save(id, path, diff.png());
                image = new LinkedHashMap<>();
                image.put("hash", hash);
                image.put("path", path);
                image.put("mimeType", "image/png");
                image.put("width", diff.width());
                image.put("height", diff.height());
                image.put("bytes", diff.png().length);
                image.put("view", "difference");
                image.put("of", target);
                image.put("base", differenceFrom);
                image.put("difference", diff.metrics());
                image.put("skinToneGate", ImageGradeSkinGuard.evaluate(
                        map(base.analysis().get("skinTone")),
                        map(rendered.analysis().get("skinTone")),
                        allowsMonochrome(graph)));
                image.put("imageId", "difference:" + target + ":" + differenceFrom + ":" + hash);
                image.put("target", "difference:" + target);
            }
            // Crop-related fields are copied from the target's render analysis.
            image.put("snapshotMaxEdge", maxEdge);
            if (crop != null) {
                image.put("crop", crop.toMap());
                image.put("cropPixels", rendered.analysis().get("cropPixels"));
                image.put("canvas", rendered.analysis().get("canvas"));
            }
            images.add(image);
        }
        return Map.of("available", true, "documentVersion", version(project),
                "images", images, "renderContract", engine.contract(),
                "analysisContract", "image-grade-technical-v3");
        });
    }

    /** Render one verification receipt from original, target and optional difference. */
    public Map<String, Object> verifyCandidate(
            String id, String candidateId, String differenceFrom,
            ImageGradeCrop crop, int maxEdge) throws IOException {
        // Unless a base is given, the difference base is the candidate's parent candidate, or the
        // original for candidates without a parent.
        if (candidateId == null || candidateId.isBlank()) {
            throw new IllegalArgumentException("candidate_unavailable");
        }
        Map<String, Object> doc = document(get(id));
        Map<String, Object> candidate = candidate(doc, candidateId);
        String base = differenceFrom != null ? differenceFrom
                : candidate.get("parentCandidateId") instanceof String parent
                ? parent : "original";
        return verification(id, candidateId, base, crop, maxEdge, "applyCandidate");
    }

    /**
     * Checks the applied canonical, by default against the original; the suggested next step is
     * export.
     */
    public Map<String, Object> verifyApplied(
            String id, String differenceFrom, ImageGradeCrop crop, int maxEdge)
            throws IOException {
        return verification(id, "current",
                differenceFrom == null ? "original" : differenceFrom,
                crop, maxEdge, "export");
    }

    /**
     * Combines three snapshot calls: the original and the target at full frame, the target cropped
     * when a crop is given, and a difference image of the target against the base. The receipt id
     * is a SHA-256 of key-sorted JSON over version, target, base, crop, size, image hashes and
     * next action, so identical inputs give identical ids.
     */
    private Map<String, Object> verification(
            String id, String target, String differenceFrom, ImageGradeCrop crop,
            int maxEdge, String nextAction) throws IOException {
        if (maxEdge < 64 || maxEdge > 2048) {
            throw new IllegalArgumentException("snapshot_size_invalid");
        }
        Map<String, Object> project = get(id);
        Map<String, Object> full = snapshot(id, List.of("original", target), null, maxEdge);
        Map<String, Object> cropped = crop == null ? null
                : snapshot(id, List.of(target), crop, maxEdge);
        Map<String, Object> diagnostic = snapshot(
                id, List.of(target), crop, maxEdge, differenceFrom);
        List<Map<String, Object>> images = new ArrayList<>(entries(full, "images"));
        if (cropped != null) {
            images.addAll(entries(cropped, "images"));
        }
        // The difference snapshot has a single target, so its first image is the difference entry.
        Map<String, Object> difference = entries(diagnostic, "images").getFirst();
        images.add(difference);
        Map<String, Object> checks = new LinkedHashMap<>();
        checks.put("difference", difference.get("difference"));
        checks.put("skinToneGate", difference.get("skinToneGate"));
        checks.put("technicalSignalsOnly", true);
        checks.put("aestheticScore", false);

        List<Map<String, Object>> components = new ArrayList<>();
        components.add(verificationComponent("full", full));
        if (cropped != null) {
            components.add(verificationComponent("cropNormal", cropped));
        }
        components.add(verificationComponent("difference", diagnostic));
        Map<String, Object> identity = new LinkedHashMap<>();
        identity.put("documentVersion", version(project));
        identity.put("target", target);
        identity.put("difference", differenceFrom);
        identity.put("crop", crop == null ? null : crop.toMap());
        identity.put("maxEdge", maxEdge);
        identity.put("imageHashes", images.stream()
                .map(image -> String.valueOf(image.get("hash"))).toList());
        identity.put("nextAction", nextAction);

        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("available", true);
        receipt.put("verificationId", hash(JSON.writeValueAsBytes(identity)));
        receipt.put("documentVersion", version(project));
        receipt.put("target", target);
        receipt.put("differenceBase", differenceFrom);
        receipt.put("nextAction", nextAction);
        receipt.put("checks", checks);
        receipt.put("components", components);
        receipt.put("images", images);
        receipt.put("renderContract", engine.contract());
        receipt.put("analysisContract", "image-grade-technical-v3");
        return receipt;
    }

    /**
     * Copies cache information from a snapshot result; renderCount is included only when present.
     */
    private static Map<String, Object> verificationComponent(
            String name, Map<String, Object> entry) {
        Map<String, Object> component = new LinkedHashMap<>();
        component.put("name", name);
        component.put("cacheHit", entry.get("cacheHit"));
        if (entry.get("renderCount") != null) {
            component.put("renderCount", entry.get("renderCount"));
        }
        component.put("cacheKeyHash", entry.get("cacheKeyHash"));
        return component;
    }

    /**
     * original means the neutral graph on the working source, current means the canonical graph,
     * and any other value is a candidate id that must exist.
     */
    private static ImageGradeEditGraph snapshotGraph(
            Map<String, Object> doc, String target) {
        if ("original".equals(target)) {
            return ImageGradeEditGraph.fromAdjustments(ImageGradeAdjustments.neutral());
        }
        if ("current".equals(target)) {
            return graph(canonical(doc));
        }
        return graph(candidate(doc, target));
    }

    /**
     * ImageIO.read returns null when no installed reader recognizes the bytes; that is reported as
     * snapshot_render_unreadable instead of a later NullPointerException.
     */
    private static BufferedImage decode(byte[] png) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) {
            throw new IllegalStateException("snapshot_render_unreadable");
        }
        return image;
    }

    /**
     * Checks a recorded export against disk: hash shape, PNG or JPEG type, the expected path, and
     * a whole positive byte count within the read cap (1234.5 is refused). The file's length,
     * SHA-256 and detected type must then all agree. I/O, argument and security failures give
     * false rather than an exception.
     */
    public boolean exportArtifactMatches(String id, Map<String, Object> artifact) {
        if (artifact == null || !(artifact.get("hash") instanceof String hash)
                || !hash.matches("[a-f0-9]{64}")) return false;
        String extension;
        if ("image/png".equals(artifact.get("mimeType"))) {
            extension = ".png";
        } else if ("image/jpeg".equals(artifact.get("mimeType"))) {
            extension = ".jpg";
        } else {
            return false;
        }
        String relative = "image-grade/exports/" + hash + extension;
        if (!relative.equals(artifact.get("path"))
                || !(artifact.get("bytes") instanceof Number number)) return false;
        long expectedBytes = number.longValue();
        if (expectedBytes <= 0 || expectedBytes > 201326592L
                || number.doubleValue() != expectedBytes) return false;
        try {
            get(id);
            byte[] bytes = workspace.readFileBytes(
                    "multimodal/aigc/" + id + "/" + relative,
                    201326592L);
            return bytes.length == expectedBytes
                    && hash.equals(hash(bytes))
                    && artifact.get("mimeType").equals(
                    ImageGradeSourceImporter.detectMimeType(bytes));
        } catch (IOException | IllegalArgumentException | SecurityException exception) {
            return false;
        }
    }

    /**
     * Only five folders can be read, and the hash must be 64 lowercase hex characters. LUTs are
     * checked against the parser's hash. Other files are found by trying .png, .jpg and no
     * extension in turn, checked by SHA-256, and typed by their first byte.
     */
    public Artifact readArtifact(String id, String folder, String hash) throws IOException {
        get(id);
        if (!List.of("renders", "references", "exports", "masks",
                "luts").contains(folder)
                || hash == null || !hash.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("image_artifact_invalid");
        }
        if ("luts".equals(folder)) {
            String relative = "image-grade/luts/" + hash + ".cube";
            if (!Files.exists(workspace.resolveWorkspacePath("multimodal/aigc/" + id + "/" + relative))) {
                throw new IllegalArgumentException("display_lut_artifact_unavailable");
            }
            byte[] text = workspace.readFileBytes(
                    "multimodal/aigc/" + id + "/" + relative, 33554432L);
            if (!hash.equals(ImageGradeCubeLut.parse(text).hash())) {
                throw new IllegalArgumentException("display_lut_artifact_hash_mismatch");
            }
            return new Artifact(text, "text/plain");
        }
        for (String extension : List.of("png", "jpg", "")) {
            String relative = "image-grade/" + folder + "/" + hash + (extension.isEmpty() ? "" : "." + extension);
            if (!Files.exists(workspace.resolveWorkspacePath("multimodal/aigc/" + id + "/" + relative))) {
                continue;
            }
            byte[] bytes = workspace.readFileBytes(
                    "multimodal/aigc/" + id + "/" + relative,
                    201326592L);
            if (!hash.equals(hash(bytes))) {
                throw new IllegalArgumentException("image_artifact_hash_mismatch");
            }
            // A leading 0x89, the first byte of the PNG signature, means PNG; anything else is
            // labelled JPEG.
            String mimeType = bytes.length > 8 && bytes[0] == (byte) 0x89
                    ? "image/png" : "image/jpeg";
            return new Artifact(bytes, mimeType);
        }
        throw new IllegalArgumentException("image_artifact_unavailable");
    }

    /** Resolves the workspace directory of a validated project. */
    public Path projectDirectory(String id) throws IOException {
        get(id);
        // The project id is checked through get before the path is resolved.
        return workspace.resolveWorkspacePath("multimodal/aigc/" + id);
    }

    /** Resolves the reference image directory of a validated project. */
    public Path referencesDirectory(String id) throws IOException {
        get(id);
        // Same check as projectDirectory, resolving the references folder inside the project.
        return workspace.resolveWorkspacePath(
                "multimodal/aigc/" + id + "/image-grade/references");
    }

    /**
     * Negative versions are rejected outright; any other mismatch with the stored documentVersion
     * raises VersionConflictException carrying both values.
     */
    private Map<String, Object> checked(String id, long expectedVersion) throws IOException {
        if (expectedVersion < 0) throw new IllegalArgumentException("expectedVersion_invalid");
        Map<String, Object> project = get(id);
        long actual = version(project);
        if (actual != expectedVersion) {
            throw new AigcProjectService.VersionConflictException(actual, expectedVersion);
        }
        return project;
    }

    /**
     * Render of the stored working source with no crop.
     */
    private ImageGradeRenderEngine.Rendered render(String id, Map<String, Object> doc,
                                                   ImageGradeEditGraph graph, int maxEdge,
                                                   String format, double quality,
                                                   String previewTier) throws IOException {
        return render(id, doc, graph, maxEdge, format, quality, previewTier, null);
    }

    /**
     * Loads and hash-checks the working source, then renders through scopedRender.
     */
    private ImageGradeRenderEngine.Rendered render(String id, Map<String, Object> doc,
                                                   ImageGradeEditGraph graph, int maxEdge,
                                                   String format, double quality,
                                                   String previewTier,
                                                   ImageGradeCrop crop) throws IOException {
        return scopedRender(id, doc, working(id, doc), graph, maxEdge, format, quality, previewTier, crop);
    }

    /**
     * Every cached render goes through here: the engine cache first, then a preview cut from a
     * persisted full render (which is also put in the cache), then a real render. The cache scope
     * pairs the project id with the working generation.
     */
    private ImageGradeRenderEngine.Rendered scopedRender(
            String id, Map<String, Object> doc, byte[] source, ImageGradeEditGraph graph,
            int maxEdge, String format, double quality, String previewTier, ImageGradeCrop crop
    ) throws IOException {
        ImageGradeRenderEngine.CacheScope scope = cacheScope(id, doc);
        ImageGradeRenderEngine.Rendered rendered;
        try {
            Map<String, byte[]> masks = maskArtifacts(id, doc, graph);
            rendered = engine.renderCached(
                    source, graph, maxEdge, format, quality, previewTier, crop, masks, scope);
            if (rendered == null) {
                ImageGradeRenderEngine.Rendered reusable = reusablePreview(
                        id, doc, graph, maxEdge, format, previewTier, crop);
                if (reusable != null) {
                    engine.cacheRendered(source, graph, maxEdge, format, quality, previewTier,
                            crop, masks, scope, reusable);
                    rendered = reusable;
                } else {
                    rendered = engine.render(
                            source, graph, maxEdge, format, quality, previewTier, crop, masks, scope);
                }
            }
        } catch (Throwable error) {
            Map<String, Object> current = projects.get(id);
            if (current != null && scope.equals(cacheScope(id, document(current)))) {
                throw error;
            }
            engine.invalidateCache(id);
            throw new IllegalArgumentException(current == null
                    ? "image_grade_project_not_found" : "original_generation_changed");
        }
        // The original may have been replaced while rendering; never return a
        // frame from a stale working generation.
        Map<String, Object> current = projects.get(id);
        if (current == null || !scope.equals(cacheScope(id, document(current)))) {
            engine.invalidateCache(id);
            throw new IllegalArgumentException(current == null
                    ? "image_grade_project_not_found" : "original_generation_changed");
        }
        return rendered;
    }

    /**
     * Derives a bounded PNG from a persisted full-size PNG render of exactly this graph, cropping
     * first and only ever shrinking. Example: a 6000 by 4000 render at maxEdge 2048 scales by
     * 0.3413 to 2048 by 1365.
     */
    private ImageGradeRenderEngine.Rendered reusablePreview(
            String id, Map<String, Object> doc, ImageGradeEditGraph graph,
            int maxEdge, String format, String previewTier, ImageGradeCrop crop
    ) throws IOException {
        // Only bounded PNG previews are cut from a persisted full render.
        if (maxEdge <= 0 || !"png".equals(format)) return null;
        Map<String, Object> original = map(doc.get("original"));
        // Never downgrade visible 16-bit render intent through an 8-bit preview.
        if (((Number) original.getOrDefault("workingBitDepth", 8)).intValue() > 8) {
            return null;
        }
        Map<String, Object> persisted = fullRender(doc, graph);
        if (persisted == null) return null;
        long outputPixels = ((Number) original.get("width")).longValue()
                * ((Number) original.get("height")).longValue();
        // The permit is sized by the original's full pixel count, because the whole render is
        // decoded before cropping.
        try (ImageGradeRenderGuard.Permit ignored =
                     ImageGradeRenderGuard.acquire(outputPixels)) {
            Artifact artifact = readArtifact(
                    id, "renders", String.valueOf(persisted.get("hash")));
            BufferedImage source = decode(artifact.bytes());
            try {
                ImageGradeCrop.PixelRect pixels = crop == null ? null
                        : crop.pixels(source.getWidth(), source.getHeight());
                BufferedImage cropped = pixels == null ? source : source.getSubimage(
                        pixels.x(), pixels.y(), pixels.width(), pixels.height());
                double scale = Math.min(1, (double) maxEdge / Math.max(
                        cropped.getWidth(), cropped.getHeight()));
                int width = Math.max(1, (int) Math.round(cropped.getWidth() * scale));
                int height = Math.max(1, (int) Math.round(cropped.getHeight() * scale));
                BufferedImage resized = ImageGradeResampler.resize(cropped, width, height);
                byte[] encoded;
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    if (!ImageIO.write(resized, "png", out)) {
                        throw new IllegalArgumentException("image_encode_invalid");
                    }
                    encoded = out.toByteArray();
                } finally {
                    // Only an image created by the resampler is flushed here; source is flushed in
                    // the outer finally.
                    if (resized != source && resized != cropped) resized.flush();
                }
                if (encoded.length > 201326592) {
                    throw new IllegalArgumentException("image_bytes_budget");
                }
                Map<String, Object> analysis;
                // Whole-frame previews reuse a copy of the persisted analysis; crops are analysed
                // again at full resolution, before scaling.
                if (pixels == null) {
                    analysis = reusableAnalysis(map(persisted.get("analysis")));
                } else {
                    analysis = ImageGradeQualityAnalyzer.analyze(cropped);
                    analysis.put("analysisStage", "full-resolution-output");
                    analysis.put("sourceTransparentPixelRatio",
                            analysis.get("transparentPixelRatio"));
                    analysis.put("sourceMeanAlpha", analysis.get("meanAlpha"));
                    analysis.put("crop", crop.toMap());
                    analysis.put("cropPixels", pixels.toMap());
                    analysis.put("canvas", Map.of(
                            "width", source.getWidth(), "height", source.getHeight()));
                }
                // Recorded as 8-bit because the preview is an 8-bit PNG cut from an 8-bit working
                // render.
                analysis.put("outputBitDepth", 8);
                return new ImageGradeRenderEngine.Rendered(
                        encoded, "image/png", width, height, analysis,
                        map(persisted.get("colorManagement")), previewTier, 256,
                        true, graph.fingerprint());
            } finally {
                source.flush();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalArgumentException("image_render_interrupted", exception);
        }
    }

    /** Finds a persisted full-size render of this graph in the canonical entry or past versions. */
    private Map<String, Object> fullRender(
            Map<String, Object> doc, ImageGradeEditGraph graph) {
        // Searches the canonical first, then versions newest first. An entry qualifies only with
        // the current generation, a full-tier PNG under the current render and analysis contracts,
        // this graph's fingerprint, and the original's exact dimensions.
        List<Map<String, Object>> candidates = new ArrayList<>();
        candidates.add(canonical(doc));
        candidates.addAll(entries(doc, "versions").reversed());
        for (Map<String, Object> entry : candidates) {
            if (!generation(doc).equals(entry.get("workingGeneration"))) continue;
            Map<String, Object> persisted = map(entry.get("render"));
            if (persisted.isEmpty() || !"full".equals(persisted.get("previewTier"))
                    || !"image/png".equals(persisted.get("mimeType"))
                    || !engine.contract().equals(persisted.get("renderContract"))
                    || !graph.fingerprint().equals(persisted.get("graphHash"))
                    || !"image-grade-technical-v3".equals(
                    map(persisted.get("analysis")).get("analysisContract"))) continue;
            Map<String, Object> original = map(doc.get("original"));
            if (((Number) persisted.get("width")).intValue() == ((Number)
                    original.get("width")).intValue()
                    && ((Number) persisted.get("height")).intValue() == ((Number)
                    original.get("height")).intValue()) return persisted;
        }
        return null;
    }

    /**
     * Copies the analysis and gives each histogram channel a fresh long array, converting lists of
     * numbers and cloning arrays, so callers can change histograms without touching the stored
     * analysis.
     */
    private static Map<String, Object> reusableAnalysis(Map<String, Object> persisted) {
        Map<String, Object> analysis = new LinkedHashMap<>(persisted);
        Map<String, Object> histograms = new LinkedHashMap<>(map(analysis.get("histograms")));
        for (String channel : List.of("red", "green", "blue", "luminance")) {
            if (histograms.get(channel) instanceof List<?> values) {
                long[] counts = new long[values.size()];
                for (int index = 0; index < counts.length; index++) {
                    counts[index] = ((Number) values.get(index)).longValue();
                }
                histograms.put(channel, counts);
            } else if (histograms.get(channel) instanceof long[] counts) {
                histograms.put(channel, counts.clone());
            }
        }
        analysis.put("histograms", histograms);
        return analysis;
    }

    /**
     * The cache scope changes exactly when the working generation changes.
     */
    private static ImageGradeRenderEngine.CacheScope cacheScope(
            String projectId, Map<String, Object> doc
    ) {
        return new ImageGradeRenderEngine.CacheScope(projectId, generation(doc));
    }

    /**
     * Working generation stamp, with workingHash as the fallback for originals without one. With
     * no original, both lookups are null and the result is the string "null".
     */
    private static String generation(Map<String, Object> doc) {
        Map<String, Object> original = map(doc.get("original"));
        return String.valueOf(original.getOrDefault(
                "workingGeneration", original.get("workingHash")));
    }

    /**
     * Collects, keyed by hash, the bytes of every raster mask and display LUT the graph refers to.
     * Each must be registered in the document at its expected path; masks are checked by SHA-256
     * and LUTs by the cube parser's hash. A hash used twice is loaded once, and an unregistered
     * one fails.
     */
    private Map<String, byte[]> maskArtifacts(String id, Map<String, Object> doc,
                                              ImageGradeEditGraph graph) throws IOException {
        Map<String, byte[]> masks = new LinkedHashMap<>();
        Map<String, Map<String, Object>> stored = new LinkedHashMap<>();
        for (Map<String, Object> entry : entries(doc, "maskArtifacts")) {
            stored.put(String.valueOf(entry.get("hash")), entry);
        }
        for (ImageGradeEditGraph.Mask mask : graph.masks()) {
            if (mask.artifactHash() == null || masks.containsKey(mask.artifactHash())) {
                continue;
            }
            Map<String, Object> entry = stored.get(mask.artifactHash());
            if (entry == null) throw new IllegalArgumentException("mask_artifact_unavailable");
            String relative = "image-grade/masks/" + mask.artifactHash() + ".png";
            if (!relative.equals(entry.get("path"))) {
                throw new IllegalArgumentException("mask_artifact_invalid");
            }
            byte[] bytes = workspace.readFileBytes(
                    "multimodal/aigc/" + id + "/" + relative,
                    201326592L);
            if (!mask.artifactHash().equals(hash(bytes))) {
                throw new IllegalArgumentException("image_artifact_hash_mismatch");
            }
            masks.put(mask.artifactHash(), bytes);
        }
        Map<String, Map<String, Object>> luts = new LinkedHashMap<>();
        for (Map<String, Object> entry : entries(doc, "lutArtifacts")) {
            luts.put(String.valueOf(entry.get("hash")), entry);
        }
        for (ImageGradeEditGraph.Operation operation : graph.operations()) {
            if (!"displayLut".equals(operation.type())
                    || !(operation.parameters().get("lutHash")
                    instanceof String hash) || masks.containsKey(hash)) continue;
            Map<String, Object> entry = luts.get(hash);
            if (entry == null) {
                throw new IllegalArgumentException("display_lut_artifact_unavailable");
            }
            String relative = "image-grade/luts/" + hash + ".cube";
            if (!relative.equals(entry.get("path"))) {
                throw new IllegalArgumentException("display_lut_artifact_invalid");
            }
            byte[] bytes = workspace.readFileBytes(
                    "multimodal/aigc/" + id + "/" + relative,
                    33554432L);
            if (!hash.equals(ImageGradeCubeLut.parse(bytes).hash())) {
                throw new IllegalArgumentException("display_lut_artifact_hash_mismatch");
            }
            masks.put(hash, bytes);
        }
        return masks;
    }

    /**
     * Loads the working source. Its hash must be well-formed, its path must be the expected
     * working path, and the bytes must hash to the recorded value.
     */
    private byte[] working(String id, Map<String, Object> doc) throws IOException {
        Map<String, Object> original = map(doc.get("original"));
        if (!(original.get("workingHash") instanceof String hash)
                || !hash.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("original_unavailable");
        }
        String relative = "image-grade/working/" + hash + ".png";
        if (!relative.equals(original.get("workingPath"))) {
            throw new IllegalArgumentException("image_artifact_invalid");
        }
        byte[] bytes = workspace.readFileBytes(
                "multimodal/aigc/" + id + "/" + relative,
                201326592L);
        if (!hash.equals(hash(bytes))) {
            throw new IllegalArgumentException("image_artifact_hash_mismatch");
        }
        return bytes;
    }

    /**
     * Saves render bytes as folder/hash with .png or .jpg by MIME type, or with no extension for
     * references. Returns a receipt of the render's metadata stamped with the current render
     * contract.
     */
    private Map<String, Object> persistRender(
            String id, ImageGradeRenderEngine.Rendered rendered, String folder
    ) {
        String hash = hash(rendered.bytes());
        String extension = "references".equals(folder)
                ? "" : "image/png".equals(rendered.mimeType()) ? ".png" : ".jpg";
        String path = "image-grade/" + folder + "/" + hash + extension;
        save(id, path, rendered.bytes());
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("hash", hash);
        receipt.put("path", path);
        receipt.put("mimeType", rendered.mimeType());
        receipt.put("width", rendered.width());
        receipt.put("height", rendered.height());
        receipt.put("bytes", rendered.bytes().length);
        receipt.put("renderContract", engine.contract());
        receipt.put("analysis", rendered.analysis());
        receipt.put("colorManagement", rendered.colorManagement());
        receipt.put("previewTier", rendered.previewTier());
        receipt.put("tileSize", rendered.tileSize());
        receipt.put("authoritative", rendered.authoritative());
        receipt.put("graphHash", rendered.graphHash());
        return receipt;
    }

    /**
     * Writes only when the file is absent, then reads it back and compares bytes, so an existing
     * file at that path with different content fails. I/O failures surface as
     * UncheckedIOException, so callers, including the write callbacks, need not declare
     * IOException for it.
     */
    private void save(String id, String relativePath, byte[] bytes) {
        try {
            workspace.saveAigcArtifactIfAbsent(id, relativePath, bytes);
            byte[] saved = workspace.readFileBytes(
                    "multimodal/aigc/" + id + "/" + relativePath,
                    201326592L);
            if (!MessageDigest.isEqual(bytes, saved)) {
                throw new IllegalArgumentException("image_artifact_hash_mismatch");
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Serializes a lastExport map to key-sorted JSON. A null or non-map value becomes an empty
     * map, giving {}, so "no export yet" compares equal to itself.
     */
    private static String freezeExportState(Map<String, Object> value) {
        try {
            return JSON.writeValueAsString(map(value));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Fails with export_conflict when the document's lastExport no longer serializes to the frozen
     * expectation.
     */
    private static void requireExportState(Map<String, Object> doc, String expected) {
        if (!expected.equals(freezeExportState(map(doc.get("lastExport"))))) {
            throw new IllegalArgumentException("export_conflict: an external export "
                + "superseded this request; preserve it and read again");
        }
    }

    /**
     * Refuses a new version once 256 exist; restore handles the cap on its own.
     */
    private static void requireVersionCapacity(Map<String, Object> doc) {
        if (entries(doc, "versions").size() >= MAX_VERSIONS) {
            throw new IllegalArgumentException("version_count_budget");
        }
    }

    /**
     * Appends a new version with a random id and makes it canonical; the canonical field and the
     * last version are the same entry map.
     */
    private static void adopt(
            Map<String, Object> doc, ImageGradeEditGraph graph,
            Map<String, Object> render, String source
    ) {
        requireVersionCapacity(doc);
        List<Map<String, Object>> versions = entries(doc, "versions");
        Map<String, Object> entry = canonicalEntry(
                doc, graph, render, source, UUID.randomUUID().toString());
        versions.add(entry);
        doc.put("canonical", entry);
        doc.put("versions", List.copyOf(versions));
    }

    /**
     * Builds a version entry stamped with the working generation (or workingHash), graph, render
     * and source. Unless the source is import or there is no earlier canonical, it records the
     * change from the previous canonical.
     */
    private static Map<String, Object> canonicalEntry(
            Map<String, Object> doc, ImageGradeEditGraph graph,
            Map<String, Object> render, String source, String versionId
    ) {
        Map<String, Object> previous = map(doc.get("canonical"));
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("versionId", versionId);
        Map<String, Object> original = map(doc.get("original"));
        entry.put("workingGeneration", String.valueOf(
                original.getOrDefault("workingGeneration", original.get("workingHash"))));
        entry.put("adjustments", graph.globalAdjustments().toMap());
        entry.put("editGraph", graph.toMap());
        entry.put("render", render);
        entry.put("source", source);
        if (!"import".equals(source) && !previous.isEmpty()) {
            Map<String, Object> graphChange = new LinkedHashMap<>();
            graphChange.put("fromVersionId", previous.get("versionId"));
            graphChange.putAll(graph.changesFrom(graph(previous)));
            entry.put("graphChange", graphChange);
        }
        entry.put("createdAt", System.currentTimeMillis());
        return entry;
    }

    public static Map<String, Object> document(Map<String, Object> project) {
        return map(project.get("imageGrade"));
    }

    /**
     * Shallow copy of the stored document for a write, stamped with schema version 5 and the
     * current render contract. Nested lists are replaced, never edited in place: entries returns a
     * copy and writers store List.copyOf results.
     */
    private Map<String, Object> mutableDocument(Map<String, Object> project) {
        Map<String, Object> doc = new LinkedHashMap<>(document(project));
        doc.put("schemaVersion", 5);
        doc.put("renderContract", engine.contract());
        return doc;
    }

    private static ImageGradeEditGraph currentGraph(Map<String, Object> doc) {
        return graph(canonical(doc));
    }

    /**
     * Rebuilds an entry's graph from its editGraph, also passing its adjustments map to
     * ImageGradeEditGraph.from.
     */
    private static ImageGradeEditGraph graph(Map<String, Object> entry) {
        ImageGradeAdjustments adjustments =
                ImageGradeAdjustments.from(map(entry.get("adjustments")));
        return ImageGradeEditGraph.from(entry.get("editGraph"), adjustments);
    }

    /**
     * An empty canonical means nothing has been imported yet, reported as original_unavailable.
     */
    private static Map<String, Object> canonical(Map<String, Object> doc) {
        Map<String, Object> canonical = map(doc.get("canonical"));
        if (canonical.isEmpty()) throw new IllegalArgumentException("original_unavailable");
        return canonical;
    }

    /**
     * Finds a candidate by id; a null or unknown id gives candidate_unavailable.
     */
    private static Map<String, Object> candidate(Map<String, Object> doc, String id) {
        return entries(doc, "candidates").stream()
                .filter(candidate -> id != null && id.equals(candidate.get("candidateId")))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("candidate_unavailable"));
    }

    /**
     * Lenient view of an untyped value: maps are returned as they are (unchecked cast), and
     * anything else, including null, becomes an immutable empty map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object value) {
        return value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    /**
     * Always returns a new mutable list. A missing field gives an empty list, and non-map elements
     * become empty maps.
     */
    public static List<Map<String, Object>> entries(Map<String, Object> doc, String field) {
        List<Map<String, Object>> entries = new ArrayList<>();
        if (doc.get(field) instanceof List<?> values) {
            for (Object value : values) entries.add(map(value));
        }
        return entries;
    }

    /**
     * documentVersion must be present and numeric, otherwise this throws.
     */
    public static long version(Map<String, Object> project) {
        return versionOf(project, "documentVersion");
    }

    private static long versionOf(Map<String, Object> value, String field) {
        return ((Number) value.get(field)).longValue();
    }

    /**
     * Sources of 8 bits or fewer work in ordinary PNG.
     */
    private static String workingFormat(byte[] source) {
        int bitDepth = ImageGradeSourceImporter.sourceBitDepth(source);
        if (bitDepth <= 8) return "png";
        if (!ImageGradeCapabilityProbe.png16().available()) {
            // Refuse to down-convert a >8-bit source to an 8-bit working image.
            throw new IllegalArgumentException("png16_working_unavailable");
        }
        return "png16";
    }

    /**
     * Rejects null, empty and oversized uploads before any decoding.
     */
    static void sourceBudget(byte[] bytes) {
        if (bytes == null || bytes.length == 0
                || bytes.length > 104857600) {
            throw new IllegalArgumentException("image_bytes_budget");
        }
    }

    /**
     * Maps backslashes to slashes and keeps only the last path segment, then strips control and
     * format characters and trims. An empty result becomes image, and names are cut to 256
     * characters; for example, C:\photos\cat.jpg becomes cat.jpg.
     */
    private static String cleanName(String name) {
        String clean = name == null ? "image" : name.replace('\\', '/');
        clean = clean.substring(clean.lastIndexOf('/') + 1)
                .replaceAll("[\\p{Cntrl}\\p{Cf}]", "").trim();
        return clean.isEmpty() ? "image" : clean.substring(0, Math.min(256, clean.length()));
    }

    /**
     * SHA-256 as 64 lowercase hex characters, the shape every hash check in this class expects.
     * Every Java platform must provide SHA-256, so the catch should not run in practice.
     */
    private static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
