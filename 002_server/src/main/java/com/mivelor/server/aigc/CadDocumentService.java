/*
 * Manages CAD projects held by AigcProjectService: the confirmed design spec and its hash-keyed
 * history, the source code with its assembly transforms and reference images, the build lifecycle,
 * and the evaluations, manifests, snapshots and print files derived from each built version.
 * Changes go through projects.mutateCad, most of them against an expected document version. The
 * records are tied together by SHA-256 hex hashes of canonical bytes: source, spec, geometry,
 * print files and evaluation reports. A requested build is claimed by a host and then finished or
 * published, guarded by a random per-instance epoch and a 180-second window; publish seals a new
 * numbered version into cadVersions and makes it cadModel. Spec edits go through a short-lived
 * preview proposal that saveSpec must match, and reference images are re-read and re-hashed
 * whenever source that uses them is saved, built or restored.
 */
package com.mivelor.server.aigc;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.springframework.stereotype.Service;

@Service
public class CadDocumentService {

    /**
     * Accepts only a single file name of letters, digits and hyphens directly under models/ with a
     * .glb suffix; publish names these files by the geometry SHA-256 hex, which fits the pattern.
     * Every stored glb path is matched against this before it is joined to the project directory.
     */
    private static final String MODEL_PATH = "models/[A-Za-z0-9-]+\\.glb";

    /**
     * Same shape for print files, with an stl or 3mf suffix; savePrintArtifact produces such names
     * from the content hash.
     */
    private static final String PRINT_PATH = "models/[A-Za-z0-9-]+\\.(stl|3mf)";

    /**
     * Limits on a raw upload before re-encoding: 32 MiB, and 40,000,000 pixels checked against
     * both the header and the decoder's reported size.
     */
    public static final int MAX_REFERENCE_SOURCE_BYTES = 32 * 1024 * 1024;

    public static final long MAX_REFERENCE_SOURCE_PIXELS = 40_000_000L;

    /**
     * Limits on stored references: at most 8 per project, 4 MiB of encoded bytes across all of
     * them, and per image 1,048,576 pixels with no side above 2048.
     */
    public static final int MAX_REFERENCES = 8;

    public static final int MAX_REFERENCE_BYTES = 4 * 1024 * 1024;

    /**
     * The total pixel cap is four times the per-image cap, so four 1024 × 1024 references fit,
     * while a fifth would bring the total to 5,242,880 and is refused.
     */
    public static final int MAX_REFERENCE_TOTAL_PIXELS = 4_194_304;

    public static final int MAX_REFERENCE_PIXELS = 1_048_576;

    public static final int MAX_REFERENCE_SIDE = 2_048;

    /**
     * Describes a reference cut from another stored reference: sourceId is the parent's content
     * hash, crop is x, y, width, height in the parent's pixels, and mask is an optional polygon in
     * coordinates relative to the crop.
     */
    public record ReferenceDerivation(String sourceId, List<Integer> crop, List<List<Double>> mask) {
        public ReferenceDerivation {
            // Each crop component must lie in 0..2048 and width and height must be nonzero;
            // whether the crop fits the parent is checked later against the parent's real size.
            // Example: [10, 20, 100, 50] passes here, [0, 0, 0, 50] fails.
            if (sourceId == null || !sourceId.matches("[a-f0-9]{64}")
                    || crop == null || crop.size() != 4 || crop.stream().anyMatch(
                    value -> value == null || value < 0 || value > MAX_REFERENCE_SIDE) || crop.get(2) == 0 || crop.get(3) == 0) {
                throw new IllegalArgumentException("reference_crop_invalid");
            }
            // List.copyOf gives the record its own unmodifiable lists; a null mask becomes an
            // empty list, which means no masking.
            crop = List.copyOf(crop);
            mask = mask == null ? List.of() : mask;
            // A non-empty mask needs 3 to 128 points, and each point must be two finite values in
            // 0..1, so a point like [1.2, 0.5] or one holding NaN is rejected.
            if (!mask.isEmpty() && (mask.size() < 3 || mask.size() > 128)) {
                throw new IllegalArgumentException("reference_mask_invalid");
            }
            mask = mask.stream().map(point -> {
                if (point == null || point.size() != 2 || point.stream().anyMatch(
                        value -> value == null || !Double.isFinite(value) || value < 0 || value > 1)) {
                    throw new IllegalArgumentException("reference_mask_invalid");
                }
                return List.copyOf(point);
            }).toList();
        }
    }

    /**
     * Metadata for one stored reference image, also serialized into the project and into source
     * manifests; a null derivation is left out of the JSON. Because referenceList rebuilds entries
     * through the mapper, this constructor runs again on every stored entry it reads.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record CadReference(String id, String name, String mimeType, int width, int height, int bytes,
                               ReferenceDerivation derivation) {
        public CadReference {
            // The name must already be in cleaned form, so a stored name such as "a/b.png" fails
            // because referenceName cuts it to "b.png". Only PNG and JPEG are stored, although
            // other formats are accepted as upload sources.
            if (id == null || !id.matches("[a-f0-9]{64}") || name == null || !name.equals(referenceName(name))
                    || !("image/png".equals(mimeType) || "image/jpeg".equals(mimeType))) {
                throw new IllegalArgumentException("reference_metadata_invalid");
            }
            // The long multiplication avoids int overflow. Example: 2048 × 600 = 1,228,800 pixels
            // exceeds 1,048,576 even though both sides are within the side limit.
            if (width <= 0 || height <= 0 || width > MAX_REFERENCE_SIDE || height > MAX_REFERENCE_SIDE
                    || (long) width * height > MAX_REFERENCE_PIXELS || bytes <= 0 || bytes > MAX_REFERENCE_BYTES) {
                throw new IllegalArgumentException("reference_budget_exceeded");
            }
        }
    }

    /**
     * Pairs validated metadata with the encoded bytes it describes, carried from normalization or
     * cropping into persistReference.
     */
    private record NormalizedReference(CadReference reference, byte[] content) {
    }

    /**
     * Thrown from inside the mutateCad callback when a reference with the same content hash
     * already exists. It carries the project map seen there, so persistReference can return the
     * existing entry instead of failing.
     */
    private static final class DuplicateReference extends RuntimeException {
        private final Map<String, Object> project;

        private DuplicateReference(Map<String, Object> project) {
            this.project = project;
        }
    }

    private final AigcProjectService projects;
    private final WorkspaceService workspace;
    private final ObjectMapper mapper;
    private final CadGlbValidator validator;
    /**
     * Random per service instance and stored with each requested build; a non-terminal build whose
     * stored epoch differs is treated as left from another instance and is interrupted or refused.
     */
    private final String epoch = UUID.randomUUID().toString();

    /**
     * Set by setter injection after construction; publish handles a null value by recording the
     * snapshot as unavailable with reason snapshot_not_supplied.
     */
    private CadSnapshotService snapshots;

    /**
     * At most 256 pending previews are kept, each for ten minutes (600,000 ms).
     */
    private static final int MAX_SPEC_PROPOSALS = 256;
    private static final long SPEC_PROPOSAL_TTL_MS = 10 * 60_000L;

    @org.springframework.beans.factory.annotation.Autowired
    public void configureSnapshots(CadSnapshotService snapshots) {
        this.snapshots = snapshots;
    }

    /**
     * The snapshot service is not a constructor dependency; it arrives through configureSnapshots.
     */
    public CadDocumentService(AigcProjectService projects, WorkspaceService workspace, ObjectMapper mapper,
                              CadGlbValidator validator) {
        this.projects = projects;
        this.workspace = workspace;
        this.mapper = mapper;
        this.validator = validator;
    }

    /**
     * Looks up a project by an id of letters, digits, underscore and hyphen, and rejects any whose
     * type is not cad. Most public methods start here, so the id is checked before it is joined
     * into workspace paths.
     */
    public Map<String, Object> get(String id) throws IOException {
        if (id == null || !id.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("Invalid CAD project id");
        }
        Map<String, Object> p = projects.get(id);
        if (p == null || !"cad".equals(p.get("type"))) {
            throw new IllegalArgumentException("CAD project not found");
        }
        return p;
    }

    /**
     * A pending spec change made by previewSpec. It binds the project, the document version and
     * the spec hash current at preview time, so saveSpec can refuse a confirmation made against a
     * different base.
     */
    private record SpecProposal(String projectId, long version, String baseHash,
                                Map<String, Object> spec, long expiresAt) {
    }

    /**
     * Insertion-ordered, so the first key is the oldest preview and is the first the size cap
     * evicts; every access holds the lock on this map.
     */
    private final Map<String, SpecProposal> specProposals = new java.util.LinkedHashMap<>();

    /**
     * Validates and normalizes the spec, checks the document version, and records a proposal under
     * a fresh UUID that the caller passes back to saveSpec. The response shows the current and the
     * proposed spec and whether saving would change anything.
     */
    public Map<String, Object> previewSpec(String id, long expectedVersion, Map<String, Object> spec)
            throws IOException {
        if (expectedVersion < 0) {
            throw new IllegalArgumentException("expectedVersion_invalid");
        }
        Map<String, Object> p = get(id);
        // A mismatch raises VersionConflictException with the stored and expected versions; a
        // missing documentVersion reads as 0 through number().
        if (number(p.get("documentVersion")) != expectedVersion) {
            throw new AigcProjectService.VersionConflictException(
                    number(p.get("documentVersion")), expectedVersion);
        }
        // The proposal keeps a copy of this normalized spec; saveSpec normalizes the submitted
        // spec again and compares the two canonically.
        var normalized = normalizedSpec(spec);
        String baseHash = currentSpecHash(p);
        String cid = UUID.randomUUID().toString();
        synchronized (specProposals) {
            // Expired proposals go first; if the map is still full, the oldest entries are dropped
            // until a slot is free, so the 257th live preview evicts the first.
            expireSpecProposals();
            while (specProposals.size() >= MAX_SPEC_PROPOSALS) {
                specProposals.remove(specProposals.keySet().iterator().next());
            }
            specProposals.put(cid, new SpecProposal(id, expectedVersion, baseHash, copy(normalized),
                    System.currentTimeMillis() + SPEC_PROPOSAL_TTL_MS));
        }
        // before is the stored cadSpec and after the normalized proposal, both returned as copies.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("confirmationId", cid);
        out.put("expectedVersion", expectedVersion);
        out.put("baseSpecHash", baseHash);
        out.put("specHash", normalized.get("specHash"));
        out.put("before", copy(map(p.get("cadSpec"))));
        out.put("after", copy(normalized));
        // changed is false only when both the stored cadSpec and its history entry equal the
        // normalized spec; see sameConfirmedSpec.
        out.put("changed", !sameConfirmedSpec(p, normalized));
        return out;
    }

    /**
     * Removes a proposal only when it belongs to this project; unknown, expired or foreign ids are
     * ignored without error.
     */
    public void discardSpecPreview(String id, String confirmationId) {
        synchronized (specProposals) {
            expireSpecProposals();
            var proposal = specProposals.get(confirmationId);
            if (proposal != null && proposal.projectId().equals(id)) {
                specProposals.remove(confirmationId);
            }
        }
    }

    /**
     * Uses the wall clock; an entry whose expiresAt equals now counts as expired, matching the
     * check in saveSpec.
     */
    private void expireSpecProposals() {
        long now = System.currentTimeMillis();
        specProposals.values().removeIf(p -> p.expiresAt() <= now);
    }

    /**
     * Without a confirmation id, saving succeeds only when the spec is already the confirmed one,
     * so any real change needs a preview first.
     */
    public Map<String, Object> saveSpec(String id, long expected, Map<String, Object> spec) throws IOException {
        return saveSpec(id, expected, spec, null);
    }

    /**
     * Normalizes first, then runs the mutation while holding the proposal lock, so no preview,
     * discard or eviction can touch the proposal between its check and its removal.
     */
    public Map<String, Object> saveSpec(String id, long expected, Map<String, Object> spec, String confirmationId)
            throws IOException {
        get(id);
        if (expected < 0) {
            throw new IllegalArgumentException("expectedVersion_invalid");
        }
        var normalized = normalizedSpec(spec);
        synchronized (specProposals) {
            expireSpecProposals();
            // The base hash is read from the project state the callback receives, so a spec
            // confirmed by another caller after the preview makes the proposal's baseHash check
            // fail.
            var saved = projects.mutateCad(id, expected, true, p -> {
                String baseHash = currentSpecHash(p);
                // A confirmation is required when one was given or when the spec differs. Example:
                // no id and a new spec make specProposals.get(null) return null, which fails with
                // spec_confirmation_required_or_mismatch; a proposal made at version 3 fails when
                // the call expects version 4.
                if (confirmationId != null || !sameConfirmedSpec(p, normalized)) {
                    var proposal = specProposals.get(confirmationId);
                    if (proposal == null || proposal.expiresAt() <= System.currentTimeMillis()
                            || !proposal.projectId().equals(id) || proposal.version() != expected
                            || !proposal.baseHash().equals(baseHash) || !sameSpec(proposal.spec(), normalized)) {
                        throw new IllegalArgumentException("spec_confirmation_required_or_mismatch");
                    }
                }
                // History is keyed by specHash and putIfAbsent keeps the first confirmation for a
                // given spec, so re-saving an earlier spec reuses its original record while
                // cadSpec still switches to it.
                var history = copy(map(p.get("cadSpecHistory")));
                String specHash = (String) normalized.get("specHash");
                history.putIfAbsent(specHash, Map.of("spec", copy(normalized), "confirmation",
                        Map.of("baseSpecHash", baseHash, "specHash", specHash,
                                "confirmedAt", System.currentTimeMillis())));
                p.put("cadSpecHistory", history);
                p.put("cadSpec", copy(normalized));
                return p;
            });
            // The proposal is consumed only after the mutation returns; if mutateCad throws, it
            // stays until expiry and the same confirmation can be retried.
            if (confirmationId != null) {
                specProposals.remove(confirmationId);
            }
            return saved;
        }
    }

    /**
     * specHash is computed over the normalized spec before the field is added, which ownedSpec
     * relies on when it removes specHash and rehashes to verify a history entry.
     */
    private Map<String, Object> normalizedSpec(Map<String, Object> input) {
        var spec = CadSpecEvaluation.normalize(mapper, input);
        spec.put("specHash", contentHash(spec));
        return spec;
    }

    /**
     * Compares the canonical byte forms produced by CadSpecEvaluation; it is also used for
     * non-spec maps such as evaluation reports and snapshot receipts.
     */
    private boolean sameSpec(Map<String, Object> a, Map<String, Object> b) {
        return Arrays.equals(CadSpecEvaluation.canonical(mapper, a), CadSpecEvaluation.canonical(mapper, b));
    }

    /**
     * Requires both the live cadSpec and the history entry for its hash to match, so a cadSpec
     * without a history record never counts as confirmed.
     */
    private boolean sameConfirmedSpec(Map<String, Object> project, Map<String, Object> normalized) {
        return sameSpec(map(project.get("cadSpec")), normalized)
                && sameSpec(ownedSpec(project, currentSpecHash(project)), normalized);
    }

    private String contentHash(Object value) {
        return hash(CadSpecEvaluation.canonical(mapper, value));
    }

    private Map<String, Object> copy(Map<?, ?> input) {
        return CadSpecEvaluation.copy(mapper, input);
    }

    /**
     * Returns the empty string when there is no cadSpec or it lacks a string specHash; callers
     * compare with equals, so an absent spec never matches a real hash.
     */
    private static String currentSpecHash(Map<String, Object> project) {
        return map(project.get("cadSpec")).get("specHash") instanceof String hash ? hash : "";
    }

    /**
     * Returns the spec recorded in cadSpecHistory under a hash, after checking that its stored
     * specHash equals the key and that rehashing the body without specHash reproduces it. An empty
     * hash or missing entry gives an empty map; an entry failing the check throws
     * spec_history_corrupt.
     */
    private Map<String, Object> ownedSpec(Map<String, Object> project, String hash) {
        if (hash == null || hash.isEmpty()) {
            return Map.of();
        }
        var entry = map(map(project.get("cadSpecHistory")).get(hash));
        var spec = map(entry.get("spec"));
        if (spec.isEmpty()) {
            return Map.of();
        }
        var body = copy(spec);
        body.remove("specHash");
        if (!hash.equals(spec.get("specHash")) || !hash.equals(contentHash(body))) {
            throw new IllegalArgumentException("spec_history_corrupt");
        }
        return copy(spec);
    }

    /**
     * Evaluates one built version against one recorded spec. The report is built before mutateCad,
     * reading geometry and print files; the callback then checks that the stored version still has
     * the same identity fields and that the spec still exists before storing.
     */
    public Map<String, Object> evaluate(String id, int version, String specHash) throws IOException {
        if (version <= 0) {
            throw new IllegalArgumentException("geometry_version_invalid");
        }
        Map<String, Object> p = get(id);
        var model = map(modelAt(p, version));
        Map<String, Object> spec = ownedSpec(p, specHash);
        if (spec.isEmpty()) {
            throw new IllegalArgumentException("spec_unavailable");
        }
        var report = createEvaluation(id, model, spec);
        String evaluationId = (String) report.get("evaluationId");
        var saved = projects.mutateCad(id, null, false, current -> {
            var latest = map(modelAt(current, version));
            // Any difference here means the stored version is no longer the one evaluated, and the
            // evaluation is refused as model_not_current.
            for (String field : List.of("version", "revisionId", "sourceHash",
                    "buildSpecHash", "geometryArtifactHash")) {
                if (!java.util.Objects.equals(latest.get(field), report.get(field))) {
                    throw new IllegalArgumentException("model_not_current");
                }
            }
            if (ownedSpec(current, specHash).isEmpty()) {
                throw new IllegalArgumentException("spec_unavailable");
            }
            storeEvaluation(current, report);
            return current;
        });
        // Returns the stored copy under the report's id, which is the earlier identical report
        // when one already existed.
        return copy(map(map(saved.get("cadEvaluations")).get(evaluationId)));
    }

    /**
     * Reads the glb named by the model, up to 64 MiB, requires its SHA-256 to equal
     * geometryArtifactHash, and returns the validator's stats for those bytes; a null read counts
     * as corruption.
     */
    private Map<String, Object> verifiedGeometry(String id, Map<?, ?> model) throws IOException {
        if (!(model.get("glb") instanceof String path) || !path.matches(MODEL_PATH)) {
            throw new IllegalArgumentException("geometry_unavailable");
        }
        byte[] bytes = workspace.readFileBytes("multimodal/aigc/" + id + "/" + path, 64L * 1024 * 1024);
        if (bytes == null || !hash(bytes).equals(model.get("geometryArtifactHash"))) {
            throw new IllegalArgumentException("geometry_corrupt");
        }
        return validator.validate(bytes);
    }

    /**
     * Builds a report whose evaluationId is the content hash of every other field, so
     * selectedEvaluation can later detect any edit to a stored report.
     */
    private Map<String, Object> createEvaluation(String id, Map<String, Object> model,
                                                 Map<String, Object> spec) {
        try {
        // Stats come from revalidating the stored glb after its hash check, not from the stats
        // stored on the model.
        var stats = verifiedGeometry(id, model);
        // When print files exist they are reinspected with the probes planned from the spec, and
        // their geometry hash must equal the one recorded at publish.
        boolean hasPrint = hasPrintFormat(model, "stl") || hasPrintFormat(model, "3mf");
        var print = hasPrint ? inspectStoredArtifacts(
                id, model, CadSpecEvaluation.plan(spec)) : null;
        if (print != null && !java.util.Objects.equals(
                map(model.get("print")).get("printGeometryHash"), print.printGeometryHash())) {
            throw new IllegalArgumentException("evaluation_artifact_mismatch");
        }
        // Without print files there are no measurements, and requirements are judged from the glb
        // stats alone.
        var measurements = print == null ? List.<Map<String, Object>>of() : print.measurements();
        var requirements = CadSpecEvaluation.requirements(spec, stats, measurements);
        String status = CadSpecEvaluation.status(requirements);
        var report = new LinkedHashMap<String, Object>();
        report.put("projectId", id);
        report.put("version", resolvedVersion(model));
        report.put("revisionId", model.get("revisionId"));
        report.put("sourceHash", model.get("sourceHash"));
        report.put("buildSpecHash", model.get("buildSpecHash"));
        report.put("evaluatedSpecHash", spec.get("specHash"));
        report.put("geometryArtifactHash", model.get("geometryArtifactHash"));
        report.put("printGeometryHash", print == null ? null : print.printGeometryHash());
        report.put("stlHash", map(model.get("print")).get("stlHash"));
        report.put("threeMfHash", map(model.get("print")).get("threeMfHash"));
        report.put("checkerVersion", "cad-g0-1");
        report.put("requirements", requirements);
        report.put("requirementStatus", status);
        report.put("measurements", measurements);
        report.put("bounds", stats.get("bounds"));
        report.put("geometryInspection", stats.get("inspection"));
        report.put("artifactGate", print == null ? null : print.gate());
        // Snapshot evidence is copied into the report so selectedEvaluation can require it to
        // equal the model's snapshot.
        report.put("snapshotEvidence", copy(map(model.get("snapshot"))));
        report.put("manifest", deriveManifest(spec, model, stats, status,
                print == null ? null : print.gate()));
        // The hash is taken before evaluationId is added; selectedEvaluation reverses this by
        // removing the field and rehashing.
        report.put("evaluationId", contentHash(report));
        return copy(report);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Keys reports by evaluationId. An existing report under the same id must be canonically
     * identical, otherwise evaluation_identity_mismatch, and a copy is written only when the id is
     * absent.
     */
    private void storeEvaluation(Map<String, Object> project, Map<String, Object> report) {
        var reports = copy(map(project.get("cadEvaluations")));
        String id = (String) report.get("evaluationId");
        if (reports.containsKey(id) && !sameSpec(map(reports.get(id)), report)) {
            throw new IllegalArgumentException("evaluation_identity_mismatch");
        }
        reports.putIfAbsent(id, copy(report));
        project.put("cadEvaluations", reports);
    }

    /**
     * Called for each newly sealed model, by publish and restore, to evaluate it against the spec
     * it was built from. Any evaluationId carried over from a restored version is dropped first;
     * with no recorded build spec, the manifest is derived as not_evaluated with an empty spec.
     */
    private void bindOriginalEvaluation(String id, Map<String, Object> project,
                                        Map<String, Object> model) {
        model.remove("evaluationId");
        var spec = ownedSpec(project, (String) model.get("buildSpecHash"));
        if (spec.isEmpty()) {
            model.put("manifest", deriveManifest(Map.of(), model,
                    map(model.get("stats")), "not_evaluated", null));
            return;
        }
        var report = createEvaluation(id, model, spec);
        storeEvaluation(project, report);
        model.put("evaluationId", report.get("evaluationId"));
        model.put("manifest", copy(map(report.get("manifest"))));
    }

    /**
     * Loads a stored evaluation and checks that it still proves what it claims: its id must equal
     * its rehashed content, it must belong to this project and version, its identity and print
     * hashes must equal the model's, its snapshot evidence must equal the model's snapshot, and
     * its spec must still be in history. A null id gives an empty map.
     */
    private Map<String, Object> selectedEvaluation(Map<String, Object> project, Map<String, Object> model,
                                                   String evaluationId) {
        if (evaluationId == null) {
            return Map.of();
        }
        var report = map(map(project.get("cadEvaluations")).get(evaluationId));
        if (report.isEmpty()) {
            throw new IllegalArgumentException("evaluation_required");
        }
        var body = copy(report);
        body.remove("evaluationId");
        if (!evaluationId.equals(report.get("evaluationId"))
                || !evaluationId.equals(contentHash(body))
                || !java.util.Objects.equals(project.get("id"), report.get("projectId"))
                || number(model.get("version")) != number(report.get("version"))) {
            throw new IllegalArgumentException("evaluation_identity_mismatch");
        }
        for (String field : List.of("revisionId", "sourceHash", "buildSpecHash", "geometryArtifactHash")) {
            if (!java.util.Objects.equals(model.get(field), report.get(field))) {
                throw new IllegalArgumentException("evaluation_identity_mismatch");
            }
        }
        // Absent fields on both sides compare equal as null, so a model without print files
        // matches a report made without them.
        for (String field : List.of("stlHash", "threeMfHash", "printGeometryHash")) {
            if (!java.util.Objects.equals(map(model.get("print")).get(field), report.get(field))) {
                throw new IllegalArgumentException("evaluation_artifact_mismatch");
            }
        }
        if (!sameSpec(map(model.get("snapshot")), map(report.get("snapshotEvidence")))
                || ownedSpec(project, (String) report.get("evaluatedSpecHash")).isEmpty()) {
            throw new IllegalArgumentException("evaluation_identity_mismatch");
        }
        return copy(report);
    }

    /**
     * The evaluation bound to the model when it was sealed, or an empty map when it has none.
     */
    private Map<String, Object> originalEvaluation(Map<String, Object> project, Map<String, Object> model) {
        return selectedEvaluation(project, model, (String) model.get("evaluationId"));
    }

    /**
     * Rechecks the glb hash and, when a report is given, that it was made from the same print
     * geometry now on disk.
     */
    private void verifyEvaluationArtifacts(String id, Map<String, Object> model, Map<String, Object> report,
                                          CadPrintArtifactValidator.Inspection print) throws IOException {
        verifiedGeometry(id, model);
        if (!report.isEmpty() && !java.util.Objects.equals(
                report.get("printGeometryHash"), print == null ? null : print.printGeometryHash())) {
            throw new IllegalArgumentException("evaluation_artifact_mismatch");
        }
    }

    /**
     * Stale when the project has no source hash or the model was built from a different source
     * than the one now saved, as after saveSource changes the code following a publish.
     */
    private static boolean sourceStale(Map<String, Object> project, Map<?, ?> model) {
        return project.get("cadSourceHash") == null
                || !java.util.Objects.equals(project.get("cadSourceHash"), model.get("sourceHash"));
    }

    /**
     * The model must be the project's cadModel by version, revision and geometry hash; an older
     * cadVersions entry fails this even if its source matches.
     */
    private static boolean authoritativeModelMatches(Map<String, Object> project, Map<?, ?> model) {
        var current = map(project.get("cadModel"));
        return !current.isEmpty()
                && java.util.Objects.equals(current.get("version"),
                model.get("version"))
                && java.util.Objects.equals(current.get("revisionId"), model.get("revisionId"))
                && java.util.Objects.equals(current.get("geometryArtifactHash"),
                model.get("geometryArtifactHash"));
    }

    private static void requireCurrentModel(Map<String, Object> project, Map<?, ?> model) {
        if (sourceStale(project, model) || !authoritativeModelMatches(project, model)) {
            throw new IllegalArgumentException("model_not_current");
        }
    }

    /**
     * Fills the evaluation-status fields shared by inspection, print inspection and export.
     * Example: with no evaluation and no confirmed spec, requirementStatus is not_evaluated and
     * specStale is false because both hashes are the empty string; confirming a spec afterwards
     * makes specStale true.
     */
    private static void evaluationState(Map<String, Object> out, Map<String, Object> project,
                                        Map<String, Object> model, Map<String, Object> report) {
        out.put("buildSpecHash", model.get("buildSpecHash"));
        out.put("evaluatedSpecHash", report.get("evaluatedSpecHash"));
        out.put("evaluationId", report.get("evaluationId"));
        out.put("requirementStatus", report.getOrDefault("requirementStatus", "not_evaluated"));
        out.put("sourceStale", sourceStale(project, model));
        String evaluated = report.get("evaluatedSpecHash") instanceof String hash ? hash : "";
        out.put("specStale", !currentSpecHash(project).equals(evaluated));
        out.put("currentSpecHash", currentSpecHash(project));
    }

    public Map<String, Object> inspectionView(String id) throws IOException {
        return inspectionOf(get(id));
    }

    /**
     * Residual and repair hints use the spec the bound evaluation was made against, not the
     * current cadSpec, which is reported separately as currentSpec.
     */
    public Map<String, Object> inspectionOf(Map<String, Object> p) {
        var model = map(p.get("cadModel"));
        // A bound evaluation that fails verification makes the whole view throw instead of
        // returning it.
        var report = originalEvaluation(p, model);
        var spec = ownedSpec(p, (String) report.get("evaluatedSpecHash"));
        var stats = map(model.get("stats"));
        var out = new LinkedHashMap<String, Object>();
        out.put("spec", spec);
        out.put("currentSpec", copy(map(p.get("cadSpec"))));
        out.put("evaluation", report.isEmpty() ? null : report);
        evaluationState(out, p, model, report);
        out.put("modelVersion", model.get("version"));
        out.put("inspection", stats.get("inspection"));
        out.put("residual", residual(spec, stats));
        out.put("repairHints", repairHints(spec, stats));
        out.put("manifest", manifestOf(p));
        return out;
    }


    /**
     * Ranks grades from weakest to strongest; a declared grade is honoured only when it ranks no
     * higher than the grade the evidence supports.
     */
    private static final List<String> GRADE_ORDER = List.of(
            "none", "concept", "display", "mechanical-draft", "print-delivery",
            "print-delivery.slicer-verified");

    /**
     * Returns -1 for anything not numeric, so a missing count never satisfies an equals-zero test
     * in the gate check.
     */
    private static double num(Object v) {
        return v instanceof Number n ? n.doubleValue() : -1;
    }

    /**
     * Uses the bound evaluation's manifest when there is one, otherwise derives one with an empty
     * spec, then adds receipt evidence.
     */
    public Map<String, Object> manifestOf(Map<String, Object> p) {
        var model = map(p.get("cadModel"));
        var report = originalEvaluation(p, model);
        var manifest = report.isEmpty()
                ? deriveManifest(Map.of(), model, map(model.get("stats")), "not_evaluated", null)
                : copy(map(report.get("manifest")));
        return withReceiptClaims(manifest, model);
    }

    /**
     * Slice receipts only add the evidence tag slicer-receipt-claimed and do not change the grade.
     * The evidence list is rebuilt as strings and the tag is added at most once.
     */
    private Map<String, Object> withReceiptClaims(Map<String, Object> manifest,
                                                  Map<String, Object> model) {
        var out = copy(manifest);
        if (model.get("print") instanceof Map<?, ?> print && print.get("sliceReceipts") instanceof List<?> receipts
                && !receipts.isEmpty()) {
            var evidence = out.get("evidence") instanceof List<?> old
                    ? old.stream().map(String::valueOf)
                    .collect(java.util.stream.Collectors.toCollection(ArrayList::new))
                    : new ArrayList<String>();
            if (!evidence.contains("slicer-receipt-claimed")) {
                evidence.add("slicer-receipt-claimed");
            }
            out.put("evidence", evidence);
        }
        return out;
    }

    /**
     * Grades a model from checkable evidence. Tags are collected for a build, at least three
     * available snapshot images, all dimension residuals within tolerance, a clean mesh gate,
     * print files present, a passing print artifact gate and passing requirements; the grade is
     * the highest rung whose conditions all hold.
     */
    private Map<String, Object> deriveManifest(Map<String, Object> spec, Map<String, Object> m,
                                               Map<String, Object> stats, String requirementStatus,
                                               Map<String, Object> artifactGate) {
        var manifest = new LinkedHashMap<String, Object>();
        var evidence = new java.util.ArrayList<String>();
        boolean built = m.get("version") != null;
        if (built) {
            evidence.add("build");
        }
        boolean views = m.get("snapshot") instanceof Map<?, ?> sn
                && Boolean.TRUE.equals(sn.get("available"))
                && sn.get("images") instanceof List<?> imgs && imgs.size() >= 3;
        if (views) {
            evidence.add("views>=3");
        }
        var res = residual(spec, stats);
        // An empty residual list counts as not ok, so a spec without primaryDims, or a model
        // without bounds, never earns residual-ok.
        boolean residualOk = !res.isEmpty();
        for (var r : res) {
            if (!Boolean.TRUE.equals(r.get("ok"))) {
                residualOk = false;
            }
        }
        if (residualOk) {
            evidence.add("residual-ok");
        }
        boolean gateGreen = false;
        if (stats.get("inspection") instanceof Map<?, ?> ins
                && ins.get("gateV2") instanceof Map<?, ?> g2) {
            // Every mesh defect count must be exactly zero and the signed volume positive; an
            // invalidShellVolumes count, when present and nonzero, also fails the gate.
            gateGreen = num(g2.get("openEdges")) == 0 && num(g2.get("nonManifoldEdges")) == 0
                    && num(g2.get("windingErrors")) == 0 && num(g2.get("degenerateTriangles")) == 0
                    && num(g2.get("nonManifoldVertices")) == 0 && num(ins.get("signedVolumeMm3")) > 0;
            if (g2.get("invalidShellVolumes") instanceof Number invalidShells
                    && invalidShells.doubleValue() != 0) {
                gateGreen = false;
            }
        }
        if (gateGreen) {
            evidence.add("gate-v2-green");
        }
        var print = m.get("print") instanceof Map<?, ?> pm ? (Map<String, Object>) pm : null;
        boolean artifact = print != null && (print.get("stl") != null || print.get("threeMf") != null);
        if (artifact) {
            evidence.add("print-artifact");
        }
        // requirements-pass is recorded as evidence but does not enter the grade ladder below.
        boolean requirementsPass = "pass".equals(requirementStatus);
        boolean printGateGreen = artifactGate != null && "pass".equals(artifactGate.get("status"));
        if (printGateGreen) {
            evidence.add("print-gate-green");
        }
        if (requirementsPass) {
            evidence.add("requirements-pass");
        }
        String evidenceGrade;
        if (!built) {
            evidenceGrade = "none";
        } else if (artifact && printGateGreen && gateGreen && residualOk && views) {
            evidenceGrade = "print-delivery";
        } else if (gateGreen && residualOk && views) {
            evidenceGrade = "mechanical-draft";
        } else if (views) {
            evidenceGrade = "display";
        } else {
            evidenceGrade = "concept";
        }
        String declared = spec.get("deliveryGrade") instanceof String s ? s : null;
        String domain = spec.get("domain") instanceof String d ? d : null;
        // engineering or bim, as domain or as declared grade, overrides everything with
        // unsupported; an unknown declared grade is flagged and ignored.
        boolean unsupported = "engineering".equals(domain) || "bim".equals(domain)
                || "engineering".equals(declared) || "bim".equals(declared);
        // Example: a declared grade of "gold" is not in GRADE_ORDER, so declaredInvalid is true
        // and the evidence grade is used.
        boolean declaredInvalid = declared != null && !GRADE_ORDER.contains(declared) && !unsupported;
        String effective;
        if (unsupported) {
            effective = "unsupported";
        } else if (declared == null || declaredInvalid) {
            effective = evidenceGrade;
        } else {
            // Takes the lower of declared and evidence grade. Example: declared print-delivery
            // (index 4) with evidence mechanical-draft (index 3) gives mechanical-draft; declared
            // display (index 2) with the same evidence gives display.
            effective = GRADE_ORDER.indexOf(declared) <= GRADE_ORDER.indexOf(evidenceGrade)
                    ? declared : evidenceGrade;
        }
        manifest.put("schema", 2);
        manifest.put("requirementStatus", requirementStatus);
        manifest.put("evaluatedSpecHash", spec.get("specHash"));
        manifest.put("declared", declared);
        manifest.put("declaredInvalid", declaredInvalid);
        manifest.put("domain", domain);
        manifest.put("effective", effective);
        manifest.put("evidenceGrade", evidenceGrade);
        manifest.put("evidence", evidence);
        if (unsupported) {
            manifest.put("unsupportedReason",
                    "engineering/BIM/STEP/B-Rep/GD&T exceed mesh kernel; routed out (P2 shelved)");
        }
        // Properties the mesh checks do not establish, listed on every manifest.
        manifest.put("unverified", List.of("selfIntersection", "manufacturing_tolerance",
                "exact_wall_thickness", "appearance"));
        return manifest;
    }

    /**
     * Records a slicer run against the current model's print file. Fields are read with
     * String.valueOf, so a missing hash becomes the text null and fails the 64-hex-digit check;
     * slicer name and version must be nonblank and at most 64 characters.
     */
    public Map<String, Object> addSliceReceipt(String id, long version,
                                               Map<String, Object> receipt) throws IOException {
        String slicer = String.valueOf(receipt.get("slicer"));
        String slicerVersion = String.valueOf(receipt.get("slicerVersion"));
        String artifactHash = String.valueOf(receipt.get("artifactHash"));
        String gcodeHash = String.valueOf(receipt.get("gcodeHash"));
        if (slicer.isBlank() || slicer.length() > 64 || slicerVersion.isBlank()
                || slicerVersion.length() > 64 || !artifactHash.matches("[a-f0-9]{64}")
                || !gcodeHash.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("slice_receipt_invalid");
        }
        return projects.mutateCad(id, version, false, p -> {
            var model = copy(map(p.get("cadModel")));
            Object printRaw = model.get("print");
            var print = printRaw instanceof Map<?, ?> pm ? copy(pm) : null;
            // The receipt must name the stl or 3mf hash of the current model's print files.
            if (print == null || (!artifactHash.equals(print.get("stlHash"))
                    && !artifactHash.equals(print.get("threeMfHash")))) {
                throw new IllegalArgumentException("slice_receipt_artifact_mismatch");
            }
            Object previousReceipts = print.get("sliceReceipts");
            var receipts = previousReceipts instanceof List<?> old
                    ? new ArrayList<Map<String, Object>>((List) old) : new ArrayList<Map<String, Object>>();
            var entry = new LinkedHashMap<String, Object>();
            entry.put("slicer", slicer);
            entry.put("slicerVersion", slicerVersion);
            entry.put("artifactHash", artifactHash);
            entry.put("gcodeHash", gcodeHash);
            entry.put("at", System.currentTimeMillis());
            receipts.add(entry);
            // Only the newest 8 receipts are kept; adding a ninth drops the oldest.
            while (receipts.size() > 8) {
                receipts.remove(0);
            }
            print.put("sliceReceipts", receipts);
            model.put("print", print);
            p.put("cadModel", model);
            var versions = versions(p);
            // The list is mirrored into the sealed cadVersions entry with the model's version
            // number, so historical reads of that version see the receipts; an entry without print
            // metadata is left alone.
            for (var item : versions) {
                if (number(item.get("version")) == number(model.get("version"))) {
                    Object sealedPrintRaw = item.get("print");
                    if (sealedPrintRaw instanceof Map<?, ?> sp) {
                        var sealedPrint = new LinkedHashMap<String, Object>((Map<String, Object>) sp);
                        sealedPrint.put("sliceReceipts", mapper.convertValue(receipts, List.class));
                        item.put("print", sealedPrint);
                    }
                }
            }
            p.put("cadVersions", versions);
            return p;
        });
    }

    /**
     * Compares each primaryDims entry with the model's bounding-box size; axis x uses index 0, y
     * index 1 and any other value index 2. Example: expected 100, actual 100.4, tol 0.5 gives
     * delta 0.4 and ok true; with no tol only an exact match passes.
     */
    private List<Map<String, Object>> residual(Map<String, Object> spec, Map<String, Object> stats) {
        var out = new ArrayList<Map<String, Object>>();
        if (!(spec.get("primaryDims") instanceof List<?> dims)
                || !(stats.get("bounds") instanceof Map<?, ?> b)) {
            return out;
        }
        var size = b.get("size");
        if (!(size instanceof List<?> sz) || sz.size() != 3) {
            return out;
        }
        for (var entry : dims) {
            if (!(entry instanceof Map<?, ?> d)) {
                continue;
            }
            String axis = String.valueOf(d.get("axis"));
            int idx = "x".equals(axis) ? 0 : "y".equals(axis) ? 1 : 2;
            double actual = ((Number) sz.get(idx)).doubleValue();
            double expected = ((Number) d.get("value")).doubleValue();
            double tol = d.get("tol") instanceof Number n ? n.doubleValue() : 0.0;
            var r = new LinkedHashMap<String, Object>();
            r.put("name", d.get("name"));
            r.put("axis", axis);
            r.put("expected", expected);
            r.put("actual", actual);
            r.put("delta", actual - expected);
            r.put("tol", tol);
            r.put("ok", Math.abs(actual - expected) <= tol);
            out.add(r);
        }
        return out;
    }

    /**
     * Suggests a uniform scale from out-of-tolerance dimensions, and flags inverted normals and
     * overlapping parts from the inspection.
     */
    private List<Map<String, Object>> repairHints(Map<String, Object> spec, Map<String, Object> stats) {
        var hints = new ArrayList<Map<String, Object>>();
        var res = residual(spec, stats);

        double factor = Double.POSITIVE_INFINITY;
        boolean anyOut = false;
        for (var r : res) {
            if (Boolean.TRUE.equals(r.get("ok"))) {
                continue;
            }
            anyOut = true;
            double expected = ((Number) r.get("expected")).doubleValue();
            double actual = ((Number) r.get("actual")).doubleValue();
            // The smallest expected/actual ratio is kept. Example: 100 expected vs 50 actual gives
            // 2, 10 vs 40 gives 0.25, and the hint uses 0.25. Actual sizes of zero are skipped; if
            // all are, no scale hint is made.
            if (actual > 0) {
                factor = Math.min(factor, expected / actual);
            }
        }

        if (anyOut && Double.isFinite(factor) && factor > 0) {
            // Clamped to 0.05..4 and rounded to three decimals, e.g. 7.5 becomes 4.0 and 0.123456
            // becomes 0.123.
            double capped = Math.min(4.0, Math.max(0.05, factor));
            hints.add(Map.of("kind", "scaleAssembly",
                    "factor", Math.round(capped * 1000.0) / 1000.0,
                    "how", "saveSource with cadAssembly scale (deterministic, not a code rewrite)"));
        }
        if (stats.get("inspection") instanceof Map<?, ?> ins) {
            Object v = ins.get("signedVolumeMm3");
            if (v instanceof Number n && n.doubleValue() < 0) {
                hints.add(Map.of("kind", "fixNormals", "reason", "negative_signed_volume"));
            }
            if (ins.get("partOverlapAabb") instanceof List<?> overlaps) {
                int count = 0;
                for (var entry : overlaps) {
                    // At most four overlap hints; count increments only for map entries because of
                    // the short-circuit, so non-map entries do not use up slots.
                    if (entry instanceof Map<?, ?> o && count++ < 4) {
                        hints.add(Map.of("kind", "separateParts",
                                "part", o.get("a"), "other", o.get("b"),
                                "overlapMm3", o.get("aabbOverlapMm3"),
                                "how", "translate part via cadAssembly position beyond overlap + 2mm margin"));
                    }
                }
            }
        }
        return hints;
    }

    /**
     * Like saveSource, but the code must be exactly what the feature compiler produced, and the
     * feature's audit for the new revision is appended to cadFeaturesUsed; once that list holds
     * 256 entries, further saves are refused.
     */
    public Map<String, Object> saveSourceWithFeature(String id, String code, long expected,
                                                     Map<String, Object> assembly,
                                                     CadFeatureRegistry.Compilation feature) throws IOException {
        get(id);
        if (feature == null || !feature.code().equals(code)) {
            throw new IllegalArgumentException("feature_compiled_source_mismatch");
        }
        // Measured in UTF-8 bytes, so a character outside ASCII counts two to four times toward
        // the 512,000 limit.
        if (code.getBytes(StandardCharsets.UTF_8).length > 512_000) {
            throw new IllegalArgumentException("Source byte budget exceeded");
        }
        // The revision id and validated assembly are prepared before the mutation; the reference
        // list and its files are checked inside it against the current project state.
        String revision = UUID.randomUUID().toString();
        Map<String, Object> recipe = validateAssembly(assembly);
        return projects.mutateCad(id, expected, true, p -> {
            List<CadReference> references = referenceList(p.get("cadReferences"));
            verifyReferences(id, references);
            List<Map<String, Object>> used = new ArrayList<>();
            Object previousUsage = p.get("cadFeaturesUsed");
            if (previousUsage instanceof List<?> old) {
                if (old.size() >= 256) {
                    throw new IllegalArgumentException("feature_usage_budget");
                }
                for (Object entry : old) {
                    if (entry instanceof Map<?, ?> item) {
                        used.add(mapper.convertValue(item, Map.class));
                    }
                }
            }
            // The source hash covers the project's current references, so saving code also binds
            // it to the images then attached.
            adoptSource(id, p, revision, code, recipe, sourceHash(code, recipe, references), references);
            used.add(feature.audit(revision));
            p.put("cadFeaturesUsed", used);
            return p;
        });
    }

    /**
     * Saves new source and assembly as a new revision; a null code is rejected with the byte
     * budget error.
     */
    public Map<String, Object> saveSource(String id, String code, long expected,
                                          Map<String, Object> assembly) throws IOException {
        get(id);
        if (code == null || code.getBytes(StandardCharsets.UTF_8).length > 512_000) {
            throw new IllegalArgumentException("Source byte budget exceeded");
        }
        String revision = UUID.randomUUID().toString();
        Map<String, Object> recipe = validateAssembly(assembly);
        return projects.mutateCad(id, expected, true, p -> {
            List<CadReference> references = referenceList(p.get("cadReferences"));
            verifyReferences(id, references);
            adoptSource(id, p, revision, code, recipe, sourceHash(code, recipe, references), references);
            return p;
        });
    }

    /**
     * Restores a sealed version by re-adopting its code, assembly and references as a new revision
     * and appending a copy under a new version number that records restoredFrom. The sealed source
     * hash is recomputed first, so an entry whose code, assembly or references no longer hash to
     * its recorded sourceHash is refused as version_unverifiable.
     */
    public Map<String, Object> restoreVersion(String id, long version, long expectedDocumentVersion)
            throws IOException {
        get(id);
        String revision = UUID.randomUUID().toString();
        return projects.mutateCad(id, expectedDocumentVersion, true, p -> {
            if (buildBusy(p)) {
                throw new IllegalArgumentException("build_busy");
            }
            List<Map<String, Object>> versions = versions(p);
            // The first sealed entry with that number is restored; a missing number fails as
            // geometry_unavailable.
            Map<String, Object> sealed = versions.stream()
                    .filter(v -> number(v.get("version")) == version)
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("geometry_unavailable"));
            String code = String.valueOf(sealed.getOrDefault("code", ""));
            Map<String, Object> recipe = validateAssembly(map(sealed.get("assembly")));
            List<CadReference> references = referenceList(sealed.get("references"));
            String hash = sourceHash(code, recipe, references);
            if (!hash.equals(sealed.get("sourceHash"))
                    || !(sealed.get("glb") instanceof String glb) || !glb.matches(MODEL_PATH)) {
                throw new IllegalArgumentException("version_unverifiable");
            }
            verifyReferences(id, references);
            adoptSource(id, p, revision, code, recipe, hash, references);
            p.put("cadFeaturesUsed", sealed.getOrDefault("featuresUsed", List.of()));
            // The copy keeps the sealed geometry, stats, snapshot and print data but drops
            // buildId, so build-based lookups such as printSummary(id, build) never match the
            // restored entry.
            Map<String, Object> model = copy(sealed);
            model.remove("buildId");
            model.put("references", references);
            // Example: with versions 1 to 3 stored, restoring version 1 creates version 4 with
            // restoredFrom 1.
            model.put("version", versions.size() + 1);
            model.put("baseVersion", p.get("documentVersion"));
            model.put("revisionId", revision);
            model.put("restoredFrom", version);
            model.put("restoredAt", System.currentTimeMillis());
            bindOriginalEvaluation(id, p, model);
            versions.add(copy(model));
            p.put("cadVersions", versions);
            p.put("cadModel", model);
            return p;
        });
    }

    /**
     * Queues a build of the saved source. The build captures code, assembly, references and the
     * current confirmed spec hash, null when history cannot supply it, and is written to
     * builds/<buildId>/build.json as well as to the project.
     */
    public CadBuild requestBuild(String id, long expected) throws IOException {
        get(id);
        String buildId = UUID.randomUUID().toString();
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> saved = projects.mutateCad(id, expected, false, p -> {
            if (buildBusy(p)) {
                throw new IllegalArgumentException("build_busy");
            }
            String code = String.valueOf(p.getOrDefault("cadCode", ""));
            if (code.isBlank()) {
                throw new IllegalArgumentException("Source is empty");
            }
            var recipe = assembly(p);
            List<CadReference> refs = referenceList(p.get("cadReferences"));
            String hash = sourceHash(code, recipe, refs);
            // Projects with neither references nor a stored source hash skip this check; otherwise
            // a stored source that no longer hashes to cadSourceHash is refused as
            // candidate_stale.
            if ((!refs.isEmpty() || p.get("cadSourceHash") != null)
                    && !hash.equals(p.get("cadSourceHash"))) {
                throw new IllegalArgumentException("candidate_stale");
            }
            verifyReferences(id, refs);
            // The build records the document version it was requested at; claim and publish
            // compare against it.
            var build = new CadBuild(buildId, requestId, hash, String.valueOf(p.getOrDefault("cadRevision", "legacy")),
                    expected, code, "queued", null, null, Map.of(), recipe, refs,
                    ownedSpec(p, currentSpecHash(p)).isEmpty() ? null : currentSpecHash(p));
            p.put("cadBuild", build);
            p.put("cadBuildEpoch", epoch);
            p.put("cadBuildStartedAt", System.currentTimeMillis());
            writeBuild(id, build);
            return p;
        });
        return decode(saved.get("cadBuild"));
    }

    /**
     * Returns the stored build, first interrupting a non-terminal one queued under another epoch
     * or started 180,000 ms (three minutes) ago or more. Example: a build started at t and polled
     * at t + 180,000 is interrupted.
     */
    public CadBuild currentBuild(String id) throws IOException {
        Map<String, Object> p = get(id);
        CadBuild build = decode(p.get("cadBuild"));
        if (build == null || build.terminal()) {
            return build;
        }
        // A missing cadBuildStartedAt reads as 0, so the build counts as expired.
        if (!epoch.equals(p.get("cadBuildEpoch"))
                || System.currentTimeMillis() - number(p.get("cadBuildStartedAt")) >= 180_000L) {
            return interruptBuild(id, build);
        }
        return build;
    }

    /**
     * Moves a queued build to running for the host holding its build and request ids. Failures
     * after the identity and status checks are recorded on the build as interrupted with reason
     * build_claim_rejected, the callback returns normally, and the error is rethrown after the
     * mutation.
     */
    public CadBuild claim(String id, String buildId, String requestId) throws IOException {
        Map<String, Object> saved = projects.mutateCad(id, null, false, p -> {
            CadBuild build = matching(p, buildId, requestId);
            if (!"queued".equals(build.status())) {
                throw new IllegalArgumentException("Build already claimed or terminal");
            }
            CadBuild claimed;
            try {
                if (!epoch.equals(p.get("cadBuildEpoch"))) {
                    throw new IllegalArgumentException("build_service_restarted");
                }
                if (System.currentTimeMillis() - number(p.get("cadBuildStartedAt")) >= 180_000L) {
                    throw new IllegalArgumentException("build_host_unavailable");
                }
                // The project's documentVersion must still equal the version the build was
                // requested at.
                if (number(p.get("documentVersion")) != build.baseVersion()) {
                    throw new IllegalArgumentException("revision_conflict");
                }
                List<CadReference> refs = referenceList(p.get("cadReferences"));
                // Both the build's frozen inputs and the project's current inputs must hash to the
                // build's source hash.
                if (!build.sourceHash().equals(sourceHash(build.code(), build.assembly(), build.references()))
                        || !build.sourceHash().equals(sourceHash(String.valueOf(p.get("cadCode")), assembly(p), refs))) {
                    throw new IllegalArgumentException("candidate_stale");
                }
                verifyReferences(id, build.references());
                claimed = build.finish("running", null, null, Map.of());
            } catch (IllegalArgumentException e) {
                claimed = build.finish("interrupted", "build_claim_rejected: " + e.getMessage(), null, Map.of());
            }
            p.put("cadBuild", claimed);
            writeBuild(id, claimed);
            return p;
        });
        CadBuild result = decode(saved.get("cadBuild"));
        // The exception thrown here carries the rejection reason recorded on the build.
        if (!"running".equals(result.status())) {
            throw new IllegalArgumentException(result.error());
        }
        return result;
    }

    /**
     * Interrupts the build only if it is still the same one and not terminal; the reason is
     * build_service_restarted for a foreign epoch, build_host_unavailable if never claimed, and
     * build_host_timeout if it was running.
     */
    private CadBuild interruptBuild(String id, CadBuild expected) throws IOException {
        Map<String, Object> saved = projects.mutateCad(id, null, false, p -> {
            CadBuild build = matching(p, expected.buildId(), expected.hostRequestId());
            if (!build.terminal()) {
                String error = !epoch.equals(p.get("cadBuildEpoch"))
                        ? "build_service_restarted"
                        : "queued".equals(build.status())
                        ? "build_host_unavailable" : "build_host_timeout";
                CadBuild interrupted = build.finish("interrupted", error, null, Map.of());
                p.put("cadBuild", interrupted);
                writeBuild(id, interrupted);
            }
            return p;
        });
        return decode(saved.get("cadBuild"));
    }

    /**
     * Records the given status and error from the build host; a build already terminal is left
     * unchanged, so a late or repeated call returns the existing outcome.
     */
    public CadBuild finish(String id, String buildId, String requestId, String status, String error) throws IOException {
        Map<String, Object> saved = projects.mutateCad(id, null, false, p -> {
            CadBuild build = matching(p, buildId, requestId);
            if (!build.terminal()) {
                CadBuild finished = build.finish(status, error, null, Map.of());
                p.put("cadBuild", finished);
                writeBuild(id, finished);
            }
            return p;
        });
        return decode(saved.get("cadBuild"));
    }

    public Map<String, Object> publish(String id, String buildId, String requestId, String hash,
                                       long expected, byte[] glb) throws IOException {
        return publish(id, buildId, requestId, hash, expected, glb, Map.of(), null);
    }

    /**
     * Publishes without print files; snapshot images and error are passed through.
     */
    public Map<String, Object> publish(String id, String buildId, String requestId, String hash,
                                       long expected, byte[] glb, Map<String, byte[]> snapshotImages,
                                       String snapshotError) throws IOException {
        return publish(id, buildId, requestId, hash, expected, glb, snapshotImages, snapshotError,
                null, null, null);
    }

    /**
     * Accepts a build's glb, optional snapshot images and optional stl and 3mf files. Size limits,
     * glb validation and print inspection run before the mutation, and a print gate status of fail
     * rejects the upload outright; inside, the build must be running, requested at the expected
     * version, and its hash must match both its own inputs and the project's current ones.
     */
    public Map<String, Object> publish(String id, String buildId, String requestId, String hash,
                                       long expected, byte[] glb, Map<String, byte[]> snapshotImages,
                                       String snapshotError, byte[] stl, byte[] threeMf,
                                       Map<String, Object> workerPrintReport) throws IOException {
        if (snapshotError != null && snapshotError.length() > 512) {
            throw new IllegalArgumentException("snapshot_error_budget");
        }
        if (stl != null && stl.length > 64L * 1024 * 1024) {
            throw new IllegalArgumentException("print_artifact_budget");
        }
        if (threeMf != null && threeMf.length > 64L * 1024 * 1024) {
            throw new IllegalArgumentException("print_artifact_budget");
        }
        var stats = validator.validate(glb);
        String geometryHash = hash(glb);
        // Geometry is stored under its content hash, so identical output from two builds names the
        // same file.
        String path = "models/" + geometryHash + ".glb";
        CadPrintArtifactValidator.Inspection print = stl == null && threeMf == null
                ? null
                : CadPrintArtifactValidator.inspect(stl, threeMf);
        if (print != null) {
            requirePrintArtifactUsable(print);
        }
        return projects.mutateCad(id, expected, false, p -> {
            CadBuild build = matching(p, buildId, requestId);
            // References are read from the project so the project's current hash can be
            // recomputed, not only the build's frozen copy.
            List<CadReference> refs = referenceList(p.get("cadReferences"));
            if (!"running".equals(build.status()) || build.baseVersion() != expected
                    || !build.sourceHash().equals(hash)
                    || !hash.equals(sourceHash(build.code(), build.assembly(), build.references()))
                    || !hash.equals(sourceHash(String.valueOf(p.get("cadCode")), assembly(p), refs))) {
                throw new IllegalArgumentException("candidate_stale");
            }
            verifyReferences(id, build.references());
            Map<String, Object> snapshot;
            Map<String, Object> printMeta = null;
            try {
                // Snapshot and artifact writes happen before the version is sealed;
                // IllegalArgumentException passes through unchanged while any other failure
                // becomes UncheckedIOException.
                snapshot = snapshots == null
                        ? Map.of("available", false, "reason", "snapshot_not_supplied")
                        : snapshots.save(id, buildId, build.revisionId(), hash, geometryHash,
                        snapshotImages, snapshotError);
                workspace.saveAigcArtifactIfAbsent(id, path, glb);
                if (print != null) {
                    printMeta = new LinkedHashMap<>();
                    if (stl != null) {
                        printMeta.put("stl", savePrintArtifact(id, "stl", stl));
                        printMeta.put("stlHash", hash(stl));
                        printMeta.put("stlBytes", stl.length);
                    }
                    if (threeMf != null) {
                        printMeta.put("threeMf", savePrintArtifact(id, "3mf", threeMf));
                        printMeta.put("threeMfHash", hash(threeMf));
                        printMeta.put("threeMfBytes", threeMf.length);
                    }
                    printMeta.put("printGeometryHash", print.printGeometryHash());
                    printMeta.put("serverReport", print.gate());
                    printMeta.put("gateStatus", print.gate().get("status"));
                } else if (workerPrintReport != null) {
                    printMeta = new LinkedHashMap<>();
                }
                if (printMeta != null && workerPrintReport != null) {
                    // The worker's report is kept under report, beside the server's own inspection
                    // under serverReport.
                    printMeta.put("report", workerPrintReport);
                }
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (Exception e) {
                throw new java.io.UncheckedIOException(new IOException(e));
            }
            List<Map<String, Object>> versions = versions(p);
            var model = new LinkedHashMap<String, Object>();
            // New version numbers are one more than the count of sealed entries; with three
            // entries stored, the next is version 4.
            model.put("version", versions.size() + 1);
            model.put("baseVersion", build.baseVersion());
            model.put("buildId", build.buildId());
            model.put("code", build.code());
            model.put("revisionId", build.revisionId());
            model.put("sourceHash", hash);
            model.put("buildSpecHash", build.buildSpecHash());
            model.put("geometryArtifactHash", geometryHash);
            model.put("glb", path);
            model.put("stats", stats);
            model.put("snapshot", snapshot);
            model.put("assembly", build.assembly());
            model.put("references", build.references());
            model.put("featuresUsed", p.getOrDefault("cadFeaturesUsed", List.of()));
            if (printMeta != null) {
                model.put("print", printMeta);
            }
            model.put("builtAt", System.currentTimeMillis());
            // Evaluation is bound before sealing, so the stored copy and cadModel carry the same
            // evaluationId and manifest.
            bindOriginalEvaluation(id, p, model);
            versions.add(copy(model));
            p.put("cadVersions", versions);
            p.put("cadModel", model);
            // The build becomes succeeded with the glb path and stats; writeBuild receives the
            // build decoded from the project map.
            p.put("cadBuild", build.finish("succeeded", null, path, stats));
            writeBuild(id, decode(p.get("cadBuild")));
            return p;
        });
    }

    /**
     * Writes a print file under its content hash, reads it back with a 64 MiB limit and requires
     * byte-for-byte equality; any difference between the stored file and these bytes is
     * print_artifact_corrupt.
     */
    private String savePrintArtifact(String id, String extension, byte[] bytes) throws IOException {
        String path = "models/" + hash(bytes) + "." + extension;
        workspace.saveAigcArtifactIfAbsent(id, path, bytes);
        byte[] read = workspace.readFileBytes("multimodal/aigc/" + id + "/" + path, 64L * 1024 * 1024);
        if (!java.util.Arrays.equals(read, bytes)) {
            throw new IllegalArgumentException("print_artifact_corrupt");
        }
        return path;
    }

    /**
     * Re-encodes an uploaded image within the reference budgets and attaches it to the project.
     */
    public Map<String, Object> importReference(String id, String name, long expectedVersion, byte[] content)
            throws IOException {
        get(id);
        if (expectedVersion < 0) {
            throw new IllegalArgumentException("expectedVersion must be nonnegative");
        }
        return persistReference(id, expectedVersion, normalizeReference(name, content));
    }

    /**
     * Creates a reference from a crop, and optionally a polygon mask, of an existing reference.
     * The specification may hold only crop and mask; crop is four integers x, y, width, height in
     * source pixels, and mask points are fractions of the crop's width and height.
     */
    public Map<String, Object> deriveReference(String id, String sourceId, long expectedVersion,
                                                Map<String, Object> derivationSpec) throws IOException {
        if (expectedVersion < 0) {
            throw new IllegalArgumentException("expectedVersion must be nonnegative");
        }
        // Looking the source up through references() also validates the project id and every
        // stored reference's metadata.
        CadReference source = references(id).stream().filter(item -> item.id().equals(sourceId))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("reference_unavailable"));
        var specification = mapper.valueToTree(derivationSpec);
        if (!specification.isObject()) {
            throw new IllegalArgumentException("reference_crop_invalid");
        }
        var fields = specification.fieldNames();
        while (fields.hasNext()) {
            if (!java.util.Set.of("crop", "mask").contains(fields.next())) {
                throw new IllegalArgumentException("reference_derive_invalid");
            }
        }
        var cropNode = specification.path("crop");
        if (!cropNode.isArray() || cropNode.size() != 4) {
            throw new IllegalArgumentException("reference_crop_invalid");
        }
        List<Integer> crop = new ArrayList<>();
        for (var component : cropNode) {
            // Fractional or out-of-int numbers such as 10.5 or 3e10 are rejected here; the record
            // constructor then applies the 0..2048 range.
            if (!component.isIntegralNumber() || !component.canConvertToInt()) {
                throw new IllegalArgumentException("reference_crop_invalid");
            }
            crop.add(component.asInt());
        }
        List<List<Double>> mask = new ArrayList<>();
        if (specification.has("mask")) {
            var maskNode = specification.path("mask");
            if (!maskNode.isArray() || maskNode.size() < 3 || maskNode.size() > 128) {
                throw new IllegalArgumentException("reference_mask_invalid");
            }
            for (var point : maskNode) {
                // Only the numeric type is checked here; range and finiteness are checked in the
                // ReferenceDerivation constructor below.
                if (!point.isArray() || point.size() != 2 || !point.get(0).isNumber() || !point.get(1).isNumber()) {
                    throw new IllegalArgumentException("reference_mask_invalid");
                }
                mask.add(List.of(point.get(0).asDouble(), point.get(1).asDouble()));
            }
        }
        // Constructing the record applies its range checks before any pixels are touched.
        ReferenceDerivation derivation = new ReferenceDerivation(sourceId, crop, mask);
        int x = crop.get(0), y = crop.get(1), width = crop.get(2), height = crop.get(3);
        // The crop must lie inside the source. Example: [10, 20, 100, 50] on a 200 × 100 source
        // ends at x 110 and y 70 and fits; [150, 0, 100, 50] ends at 250 and is rejected.
        if (x + width > source.width() || y + height > source.height()) {
            throw new IllegalArgumentException("reference_crop_invalid");
        }
        // The source bytes are re-verified against their hash and image checks before decoding.
        var decoded = ImageIO.read(new java.io.ByteArrayInputStream(readReferenceContent(id, source)));
        var cropped = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        var graphics = cropped.createGraphics();
        try {
            // The Src composite writes source pixels, alpha included, without blending, so
            // transparent source pixels stay transparent in the crop.
            graphics.setComposite(java.awt.AlphaComposite.Src);
            graphics.drawImage(decoded, 0, 0, width, height, x, y, x + width, y + height, null);
            if (!mask.isEmpty()) {
                // Mask points are scaled to crop pixels and filled even-odd, so a self-crossing
                // outline leaves alternating regions outside the mask.
                var region = new java.awt.geom.Path2D.Double(java.awt.geom.Path2D.WIND_EVEN_ODD);
                region.moveTo(mask.get(0).get(0) * width, mask.get(0).get(1) * height);
                for (int i = 1; i < mask.size(); i++) {
                    region.lineTo(mask.get(i).get(0) * width, mask.get(i).get(1) * height);
                }
                region.closePath();
                // Shoelace sum; a near-zero value means the polygon has no usable area
                double area = 0;
                // Example: the triangle (0,0), (1,0), (0,1) sums to 1, twice its area, and passes;
                // three points on one line sum to 0 and are rejected.
                for (int i = 0; i < mask.size(); i++) {
                    var first = mask.get(i);
                    var second = mask.get((i + 1) % mask.size());
                    area += first.get(0) * second.get(1) - second.get(0) * first.get(1);
                }
                if (Math.abs(area) < 1e-8) {
                    throw new IllegalArgumentException("reference_mask_invalid");
                }
                // Pixels whose centre lies outside the polygon are set to 0, fully transparent.
                for (int py = 0; py < height; py++) {
                    for (int px = 0; px < width; px++) {
                        if (!region.contains(px + 0.5, py + 0.5)) {
                            cropped.setRGB(px, py, 0);
                        }
                    }
                }
            }
            var encoded = new ByteArrayOutputStream();
            if (!ImageIO.write(cropped, "png", encoded)) {
                throw new IllegalArgumentException("reference_format_unsupported");
            }
            byte[] content = encoded.toByteArray();
            // Always PNG, which keeps the alpha from masking; the name is the source name plus
            // -crop.png, cleaned and capped like any reference name.
            CadReference derivedReference = new CadReference(hash(content), referenceName(source.name() + "-crop.png"),
                    "image/png", width, height, content.length, derivation);
            return persistReference(id, expectedVersion, new NormalizedReference(derivedReference, content));
        } finally {
            // The graphics context is released and the images flushed whether encoding succeeds or
            // throws.
            graphics.dispose();
            decoded.flush();
            cropped.flush();
        }
    }

    /**
     * Adds a reference and re-adopts the current source as a new revision, since the source hash
     * covers the reference list. Existing references are re-verified, budgets are checked with the
     * new one included, and the file is written under references/<hash> and read back through full
     * validation before the project changes.
     */
    private Map<String, Object> persistReference(String id, long expectedVersion, NormalizedReference normalized)
            throws IOException {
        Map<String, Object> project;
        try {
            project = projects.mutateCad(id, expectedVersion, true, p -> {
                List<CadReference> references = new ArrayList<>(referenceList(p.get("cadReferences")));
                verifyReferences(id, references);
                // A duplicate leaves the callback by exception; the catch below returns the
                // existing reference with the project as it was, so importing the same image twice
                // is not an error.
                if (references.stream().anyMatch(r -> r.id().equals(normalized.reference().id()))) {
                    throw new DuplicateReference(p);
                }
                references.add(normalized.reference());
                validateReferenceBudgets(references);
                // The frozen list is the one both hashed and stored, so the recorded references
                // and cadSourceHash describe the same list.
                List<CadReference> frozenReferences = List.copyOf(references);
                String code = String.valueOf(p.getOrDefault("cadCode", ""));
                Map<String, Object> recipe = validateAssembly(assembly(p));
                String hash = sourceHash(code, recipe, frozenReferences);
                try {
                    String path = "multimodal/aigc/" + id + "/references/" + normalized.reference().id();
                    workspace.resolveWorkspacePath(path);
                    workspace.saveAigcArtifactIfAbsent(
                            id, "references/" + normalized.reference().id(), normalized.content());
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                // Reading back with full validation makes a failed or partial write stop the
                // callback before the source is re-adopted.
                readReferenceContent(id, normalized.reference());
                adoptSource(id, p, java.util.UUID.randomUUID().toString(), code, recipe, hash, frozenReferences);
                return p;
            });
        } catch (DuplicateReference duplicate) {
            project = duplicate.project;
        }
        // Reads the entry back from the resulting project, so the caller sees the metadata as
        // stored; after an add or a duplicate the entry is present.
        CadReference stored = referenceList(project.get("cadReferences"))
                .stream().filter(r -> r.id().equals(normalized.reference().id())).findFirst().orElseThrow();
        return Map.of("project", project, "reference", stored);
    }

    public List<CadReference> references(String id) throws IOException {
        return referenceList(get(id).get("cadReferences"));
    }

    /**
     * Serves a stored reference only if its id is 64 lowercase hex digits and listed on the
     * project, and only after its bytes pass the hash and image checks.
     */
    public byte[] readReference(String id, String referenceId) throws IOException {
        if (referenceId == null || !referenceId.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("reference_unavailable");
        }
        CadReference reference = references(id).stream().filter(r -> r.id().equals(referenceId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("reference_unavailable"));
        return readReferenceContent(id, reference);
    }

    public java.nio.file.Path referencesDirectory(String id) throws IOException {
        get(id);
        return workspace.resolveWorkspacePath("multimodal/aigc/" + id + "/references");
    }

    /**
     * Stores a DXF or GLB file, chosen by the name's suffix in any letter case, under inputs/ by
     * content hash and records it; names up to 256 characters, 1 byte to 64 MiB, at most 64
     * imports.
     */
    public Map<String, Object> importAsset(String id, String name, long expected, byte[] bytes) throws IOException {
        get(id);
        if (name == null || name.length() > 256 || bytes.length == 0
                || bytes.length > 64L * 1024 * 1024) {
            throw new IllegalArgumentException("Import byte budget exceeded (64 MiB)");
        }
        String ext = name.toLowerCase(Locale.ROOT).endsWith(".dxf") ? "dxf"
                : name.toLowerCase(Locale.ROOT).endsWith(".glb") ? "glb" : null;
        if (ext == null) {
            throw new IllegalArgumentException("Only DXF and GLB imports are supported");
        }
        String rel = "inputs/" + hash(bytes) + "." + ext;
        return projects.mutateCad(id, expected, true, p -> {
            try {
                workspace.saveAigcArtifactIfAbsent(id, rel, bytes);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            List<Object> inputs = new ArrayList<>();
            if (p.get("cadInputs") instanceof List<?> old) {
                inputs.addAll(old);
            }
            if (inputs.size() >= 64) {
                throw new IllegalArgumentException("Import count budget exceeded");
            }
            inputs.add(Map.of("name", name, "path", rel, "kind", ext,
                    "importedAt", System.currentTimeMillis()));
            p.put("cadInputs", inputs);
            return p;
        });
    }

    /**
     * Returns the current model's snapshot, or an unavailable result when the model no longer
     * matches the saved source, when none was recorded, or when an available snapshot names a
     * different source or geometry hash.
     */
    public Map<String, Object> snapshot(String id) throws IOException {
        var p = get(id);
        var m = map(p.get("cadModel"));
        Map<String, Object> snapshot = map(m.get("snapshot"));
        // Without a current model, or when the saved source has moved on since the model was
        // built, no snapshot is offered.
        if (m.isEmpty() || !java.util.Objects.equals(p.get("cadSourceHash"), m.get("sourceHash"))) {
            return Map.of("available", false, "reason", "model_not_current");
        }
        if (snapshot.isEmpty()) {
            return Map.of("available", false, "reason", "snapshot_not_supplied");
        }
        if (Boolean.TRUE.equals(snapshot.get("available"))
                && (!java.util.Objects.equals(snapshot.get("sourceHash"), m.get("sourceHash"))
                || !java.util.Objects.equals(snapshot.get("geometryArtifactHash"), m.get("geometryArtifactHash")))) {
            return Map.of("available", false, "reason", "snapshot_identity_mismatch");
        }
        return snapshot;
    }

    /**
     * Finds exactly one sealed version whose version is an integral number equal to the request,
     * then trusts its snapshot only after rehashing the glb on disk against the receipt's geometry
     * hash. Every failure returns an unavailable map with a reason instead of throwing.
     */
    public Map<String, Object> snapshotVersion(String id, long version) throws IOException {
        if (version < 0) {
            throw new IllegalArgumentException("snapshot_version_invalid");
        }
        Map<String, Object> current = null;
        if (get(id).get("cadVersions") instanceof List<?> versions) {
            for (Object item : versions) {
                if (!(item instanceof Map<?, ?>)) {
                    continue;
                }
                var candidate = map(item);
                // Going through a JSON tree rejects values like 2.5 that number() would truncate
                // to 2, and a second match reports ambiguity instead of picking one.
                var value = mapper.valueToTree(candidate.get("version"));
                if (!value.isIntegralNumber() || !value.canConvertToLong()
                        || value.asLong() != version) {
                    continue;
                }
                if (current != null) {
                    return unavailableSnapshot(version, "snapshot_version_ambiguous");
                }
                current = candidate;
            }
        }
        if (current == null) {
            return unavailableSnapshot(version, "snapshot_version_not_found");
        }
        Map<String, Object> receipt = map(current.get("snapshot"));
        if (receipt.isEmpty()) {
            return unavailableSnapshot(version, "snapshot_not_supplied");
        }
        if (!Boolean.TRUE.equals(receipt.get("available"))) {
            // An unavailable receipt keeps its own reason when it has a nonblank one.
            return unavailableSnapshot(version,
                    receipt.get("reason") instanceof String reason && !reason.isBlank()
                            ? reason : "snapshot_not_supplied");
        }
        // Both hashes must be 64 hex digits before use in the file path, and the model's glb path
        // must be exactly the one built from the geometry hash.
        if (!(current.get("sourceHash") instanceof String source) || !source.matches("[a-f0-9]{64}")
                || !(current.get("geometryArtifactHash") instanceof String geometry)
                || !geometry.matches("[a-f0-9]{64}")
                || !source.equals(receipt.get("sourceHash"))
                || !geometry.equals(receipt.get("geometryArtifactHash"))
                || !java.util.Objects.equals("models/" + geometry + ".glb", current.get("glb"))) {
            return unavailableSnapshot(version, "snapshot_identity_mismatch");
        }
        byte[] glb;
        try {
            // A read failure or an empty file is reported as geometry_unavailable rather than
            // thrown.
            glb = workspace.readFileBytes(
                    "multimodal/aigc/" + id + "/models/" + geometry + ".glb",
                    64L * 1024 * 1024);
        } catch (IOException e) {
            return unavailableSnapshot(version, "geometry_unavailable");
        }
        if (glb == null || glb.length == 0) {
            return unavailableSnapshot(version, "geometry_unavailable");
        }
        if (!geometry.equals(hash(glb))) {
            return unavailableSnapshot(version, "snapshot_identity_mismatch");
        }
        var snapshot = new LinkedHashMap<String, Object>(receipt);
        snapshot.put("version", version);
        return snapshot;
    }

    private static Map<String, Object> unavailableSnapshot(long version, String reason) {
        return Map.of("available", false, "version", version, "reason", reason);
    }

    /**
     * Finds the snapshot for a build through the sealed version with its source hash, revision and
     * glb path. An unavailable snapshot is returned as recorded; an available one must name this
     * build's id, otherwise the search moves on, and must agree with the build's source and
     * geometry.
     */
    public Map<String, Object> snapshot(String id, CadBuild build) throws IOException {
        for (var sealed : versions(get(id))) {
            if (java.util.Objects.equals(build.sourceHash(),
                    sealed.get("sourceHash"))
                    && java.util.Objects.equals(build.revisionId(),
                    sealed.get("revisionId"))
                    && java.util.Objects.equals(build.glb(), sealed.get("glb"))) {
                var snapshot = map(sealed.get("snapshot"));
                if (snapshot.isEmpty()) {
                    continue;
                }
                if (!Boolean.TRUE.equals(snapshot.get("available"))) {
                    return snapshot;
                }
                if (!java.util.Objects.equals(build.buildId(),
                        snapshot.get("buildId"))) {
                    continue;
                }
                if (java.util.Objects.equals(build.sourceHash(),
                        snapshot.get("sourceHash"))
                        && java.util.Objects.equals(build.glb(),
                        "models/" + snapshot.get("geometryArtifactHash") + ".glb")) {
                    return snapshot;
                }
                return Map.of("available", false, "reason", "snapshot_identity_mismatch");
            }
        }
        return Map.of("available", false, "reason", "snapshot_not_supplied");
    }

    public byte[] readModel(String id, Integer version) throws IOException {
        return readModelBytes(id, modelAt(get(id), version));
    }

    /**
     * The path is matched against MODEL_PATH before it is joined to the project directory.
     */
    private byte[] readModelBytes(String id, Map<?, ?> m) throws IOException {
        if (!(m.get("glb") instanceof String rel) || !rel.matches(MODEL_PATH)) {
            throw new IllegalArgumentException("geometry_unavailable");
        }
        return workspace.readFileBytes("multimodal/aigc/" + id + "/" + rel);
    }

    /**
     * A null version means the current cadModel; otherwise the last cadVersions entry with that
     * number, compared after number(). No match, or a non-map value, throws geometry_unavailable.
     */
    private static Map<?, ?> modelAt(Map<String, Object> p, Integer version) {
        Object raw = p.get("cadModel");
        if (version != null) {
            raw = null;
            if (p.get("cadVersions") instanceof List<?> old) {
                for (var item : old) {
                    if (item instanceof Map<?, ?> m && number(m.get("version")) == version) {
                        raw = m;
                    }
                }
            }
        }
        if (!(raw instanceof Map<?, ?> m)) {
            throw new IllegalArgumentException("geometry_unavailable");
        }
        return m;
    }

    /**
     * Narrows a stored version to int, rejecting missing, zero, negative or values above
     * Integer.MAX_VALUE.
     */
    private static int resolvedVersion(Map<?, ?> model) {
        long version = number(model.get("version"));
        if (version <= 0 || version > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("geometry_version_invalid");
        }
        return (int) version;
    }

    /**
     * Maps the format names stl and 3mf to the print-metadata keys stl and threeMf; the hash keys
     * follow as stlHash and threeMfHash.
     */
    private static String printKey(String format) {
        String key = "stl".equals(format) ? "stl" : "3mf".equals(format) ? "threeMf" : null;
        if (key == null) {
            throw new IllegalArgumentException("print_format_invalid");
        }
        return key;
    }

    private static boolean hasPrintFormat(Map<?, ?> model, String format) {
        String key = printKey(format);
        return model.get("print") instanceof Map<?, ?> print && print.get(key) instanceof String;
    }

    /**
     * Reads one print file named in the model's metadata, limited to 64 MiB, and requires its
     * SHA-256 to equal the recorded hash.
     */
    private byte[] readPrintArtifactFromModel(String id, Map<?, ?> model, String format) throws IOException {
        String key = printKey(format);
        if (!(model.get("print") instanceof Map<?, ?> print)
                || !(print.get(key) instanceof String rel) || !rel.matches(PRINT_PATH)) {
            throw new IllegalArgumentException("print_artifact_absent");
        }
        byte[] bytes = workspace.readFileBytes("multimodal/aigc/" + id + "/" + rel, 64L * 1024 * 1024);
        if (bytes == null) {
            throw new IllegalArgumentException("print_artifact_absent");
        }
        if (!hash(bytes).equals(print.get(key + "Hash"))) {
            throw new IllegalArgumentException("print_artifact_corrupt");
        }
        return bytes;
    }

    public byte[] readPrintArtifact(String id, Integer version, String format) throws IOException {
        return readPrintArtifactFromModel(id, modelAt(get(id), version), format);
    }

    private CadPrintArtifactValidator.Inspection inspectStoredArtifacts(
            String id, Map<?, ?> model) throws IOException {
        return inspectStoredArtifacts(id, model, List.of());
    }

    /**
     * Reinspects whichever print files are recorded, verifying each against its stored hash first.
     * With none present, probes are an error and no probes give null.
     */
    private CadPrintArtifactValidator.Inspection inspectStoredArtifacts(
            String id, Map<?, ?> model,
            List<Map<String, Object>> probes) throws IOException {
        boolean hasStl = hasPrintFormat(model, "stl");
        boolean hasThreeMf = hasPrintFormat(model, "3mf");
        if (!hasStl && !hasThreeMf) {
            if (!probes.isEmpty()) {
                throw new IllegalArgumentException("print_artifact_absent");
            }
            return null;
        }
        byte[] stl = hasStl ? readPrintArtifactFromModel(id, model, "stl") : null;
        byte[] threeMf = hasThreeMf ? readPrintArtifactFromModel(id, model, "3mf") : null;
        return CadPrintArtifactValidator.inspect(stl, threeMf, probes);
    }

    /**
     * Only fail blocks; other statuses pass, and the exception text lists the gate's counts.
     */
    private static void requirePrintArtifactUsable(
            CadPrintArtifactValidator.Inspection print) {
        Map<String, Object> gate = print.gate();
        if ("fail".equals(gate.get("status"))) {
            throw new IllegalArgumentException(
                    "print_artifact_gate: open=" + gate.get("openEdges")
                            + ", nonManifold=" + gate.get("nonManifoldEdges")
                            + ", winding=" + gate.get("windingErrors")
                            + ", degenerate=" + gate.get("degenerateTriangles")
                            + ", nonManifoldVertices="
                            + gate.get("nonManifoldVertices")
                            + ", invalidShellVolumes="
                            + gate.get("invalidShellVolumes")
                            + ", volume=" + gate.get("signedVolumeMm3"));
        }
    }

    /**
     * The list grows by gateV2 when the artifact gate reports unknown.
     */
    private static List<String> printUnverified(
            CadPrintArtifactValidator.Inspection inspection) {
        var out = new java.util.ArrayList<String>(List.of("selfIntersection",
                "manufacturing_tolerance", "slicer_compatibility", "exact_wall_thickness",
                "repair_provenance"));
        if (inspection != null && "unknown".equals(inspection.gate().get("status"))) {
            out.add("gateV2");
        }
        return List.copyOf(out);
    }

    public Map<String, Object> inspectPrint(String id, Integer version) throws IOException {
        return inspectPrint(id, version, List.of());
    }

    public Map<String, Object> inspectPrint(String id, Integer version, List<Map<String, Object>> probes)
            throws IOException {
        return inspectPrint(id, version, probes, null);
    }

    /**
     * Reports the mesh gate and, when print files exist, the artifact gate and measurements. With
     * no probes given, the evaluation's planned probes are used so the numbers match that
     * evaluation; caller-supplied probes are labelled ad-hoc-not-evaluation.
     */
    public Map<String, Object> inspectPrint(String id, Integer version,
                                            List<Map<String, Object>> probes, String evaluationId)
            throws IOException {
        var p = get(id);
        var model = map(modelAt(p, version));
        // An explicit evaluation id replaces the bound one but must pass the same verification.
        var report = evaluationId == null ? originalEvaluation(p, model)
                : selectedEvaluation(p, model, evaluationId);
        var stats = verifiedGeometry(id, model);
        var inspection = stats.get("inspection") instanceof Map<?, ?> i ? i : Map.of();
        if (probes == null) {
            throw new IllegalArgumentException("print_probe_count");
        }
        List<Map<String, Object>> effectiveProbes = probes;
        if (probes.isEmpty() && !report.isEmpty()
                && (hasPrintFormat(model, "stl") || hasPrintFormat(model, "3mf"))) {
            effectiveProbes = CadSpecEvaluation.plan(ownedSpec(p,
                    (String) report.get("evaluatedSpecHash")));
        }
        var artifact = inspectStoredArtifacts(id, model, effectiveProbes);
        // The evaluation must have been made from the same print geometry as the files now on
        // disk, or from none when both lack it.
        if (!report.isEmpty() && !java.util.Objects.equals(report.get("printGeometryHash"),
                artifact == null ? null : artifact.printGeometryHash())) {
            throw new IllegalArgumentException("evaluation_artifact_mismatch");
        }
        var out = new LinkedHashMap<String, Object>();
        out.put("evaluation", report.isEmpty() ? null : report);
        evaluationState(out, p, model, report);
        out.put("version", resolvedVersion(model));
        out.put("sourceHash", model.get("sourceHash"));
        out.put("geometryHash", model.get("geometryArtifactHash"));
        out.put("stale", sourceStale(p, model));
        out.put("gate", inspection.get("gateV2"));
        out.put("partShells", inspection.get("shells"));
        out.put("artifactGate", artifact == null ? null : artifact.gate());
        out.put("artifactStatus", artifact == null ? "absent"
                : artifact.gate().get("status"));
        out.put("printGeometryHash", artifact == null ? null
                : artifact.printGeometryHash());
        out.put("measurements", artifact == null ? List.of() : artifact.measurements());
        out.put("measurementScope", probes.isEmpty()
                ? "original-or-selected-evaluation" : "ad-hoc-not-evaluation");
        out.put("workerReport", model.get("print") instanceof Map<?, ?> print
                ? print.get("report") : null);
        out.put("manifest", withReceiptClaims(report.isEmpty()
                ? deriveManifest(Map.of(), model, stats, "not_evaluated", null)
                : copy(map(report.get("manifest"))), model));
        out.put("unverified", printUnverified(artifact));
        return out;
    }

    public Map<String, Object> exportPrint(String id, Integer version, String format) throws IOException {
        return exportPrint(id, version, format, "current", null);
    }

    /**
     * Returns metadata and a download link for a print file only when an evaluation grades the
     * model print-delivery or better. Scope current requires the model to be the live one and an
     * evaluation against the current spec; historical allows any version with its bound or chosen
     * evaluation.
     */
    public Map<String, Object> exportPrint(String id, Integer version, String format,
                                           String scope, String evaluationId) throws IOException {
        if (scope == null) {
            scope = "current";
        }
        if (!Set.of("current", "historical").contains(scope)) {
            throw new IllegalArgumentException("print_scope_invalid");
        }
        // Historical export needs an explicit version, since a null version would select the
        // current model.
        if ("historical".equals(scope) && version == null) {
            throw new IllegalArgumentException("historical_version_required");
        }
        printKey(format);
        var p = get(id);
        var model = map(modelAt(p, version));
        Map<String, Object> report;
        if ("current".equals(scope)) {
            requireCurrentModel(p, model);
            String specHash = currentSpecHash(p);
            if (evaluationId == null) {
                report = Map.of();
                // Without an explicit id, the model's own evaluation is tried first, then every
                // stored one, taking the first with this version and the current spec hash; that
                // candidate must then pass full verification, and a failure throws instead of
                // moving on.
                for (String candidate : candidateIds(model, p)) {
                    var stored = map(map(p.get("cadEvaluations")).get(candidate));
                    if (number(stored.get("version")) == number(model.get("version"))
                            && specHash.equals(stored.get("evaluatedSpecHash"))) {
                        report = selectedEvaluation(p, model, candidate);
                        break;
                    }
                }
            } else {
                report = selectedEvaluation(p, model, evaluationId);
            }
            if (report.isEmpty()) {
                throw new IllegalArgumentException("evaluation_required");
            }
            if (!specHash.equals(report.get("evaluatedSpecHash"))) {
                throw new IllegalArgumentException("evaluation_spec_mismatch");
            }
        } else {
            // Historical scope skips the currency checks but still requires a verified evaluation,
            // by default the one bound at sealing.
            report = evaluationId == null ? originalEvaluation(p, model)
                    : selectedEvaluation(p, model, evaluationId);
            if (report.isEmpty()) {
                throw new IllegalArgumentException("evaluation_required");
            }
        }
        var manifest = copy(map(report.get("manifest")));
        String effective = String.valueOf(manifest.get("effective"));
        // Example: a manifest with effective mechanical-draft fails with print_grade_insufficient
        // even when print files exist.
        if (!"print-delivery".equals(effective)
                && !"print-delivery.slicer-verified".equals(effective)) {
            throw new IllegalArgumentException("print_grade_insufficient: effective="
                    + effective + " requires print-delivery");
        }
        // Print files are inspected without probes; the artifact gate must not be fail, and the
        // print geometry hash must match the one the evaluation recorded.
        var print = inspectStoredArtifacts(id, model);
        if (print == null) {
            throw new IllegalArgumentException("print_artifact_absent");
        }
        requirePrintArtifactUsable(print);
        verifyEvaluationArtifacts(id, model, report, print);
        byte[] bytes = readPrintArtifactFromModel(id, model, format);
        int resolved = resolvedVersion(model);
        // The current-scope checks run again on a fresh read of the project after the file reads,
        // so a change made in between makes the export fail.
        if ("current".equals(scope)) {
            revalidateCurrentPrint(id, resolved, (String) report.get("evaluationId"));
        }
        // Repair note and gate reasons come from the worker's report, when present.
        var printMeta = model.get("print") instanceof Map<?, ?> meta ? meta : Map.of();
        var reportMeta = printMeta.get("report") instanceof Map<?, ?> r ? r : Map.of();
        var out = new LinkedHashMap<String, Object>();
        out.put("version", resolved);
        out.put("format", format);
        out.put("sourceHash", model.get("sourceHash"));
        out.put("geometryHash", model.get("geometryArtifactHash"));
        out.put("printGeometryHash", print.printGeometryHash());
        out.put("artifactHash", hash(bytes));
        out.put("bytes", bytes.length);
        out.put("gateStatus", print.gate().get("status"));
        out.put("scope", scope);
        evaluationState(out, p, model, report);
        out.put("stale", sourceStale(p, model));
        // The link encodes format, resolved version, scope and evaluation id as query parameters.
        out.put("downloadUrl", "/api/v1/aigc/cad/projects/" + id + "/print-artifact?format=" + format
                + "&version=" + resolved + "&scope=" + scope + "&evaluationId=" + report.get("evaluationId"));
        out.put("repairNote", reportMeta.get("repairNote"));
        out.put("gateReasons", reportMeta.get("gateReasons"));
        out.put("effectiveGrade", effective);
        out.put("manifest", manifest);
        out.put("unverified", printUnverified(print));
        return out;
    }

    /**
     * Re-reads the project and requires the model to be current, the evaluation to verify, and its
     * spec hash to equal the current spec's.
     */
    public void revalidateCurrentPrint(String id, Integer version, String evaluationId)
            throws IOException {
        var p = get(id);
        var model = map(modelAt(p, version));
        requireCurrentModel(p, model);
        var report = selectedEvaluation(p, model, evaluationId);
        if (report.isEmpty()) {
            throw new IllegalArgumentException("evaluation_required");
        }
        if (!currentSpecHash(p).equals(report.get("evaluatedSpecHash"))) {
            throw new IllegalArgumentException("evaluation_spec_mismatch");
        }
    }

    /**
     * Summarizes print metadata for one version. When no gate status was recorded, a worker report
     * with gateReasons reads as fail and otherwise as unknown; check results are tagged as
     * worker-reported.
     */
    public Map<String, Object> printSummary(String id, Integer version) throws IOException {
        var m = modelAt(get(id), version);
        if (m.get("print") instanceof Map<?, ?> print) {
            var report = print.get("report") instanceof Map<?, ?> r ? r : Map.of();
            var summary = new LinkedHashMap<String, Object>();
            summary.put("requested", true);
            summary.put("version", resolvedVersion(m));
            summary.put("stl", hasPrintFormat(m, "stl"));
            summary.put("threeMf", hasPrintFormat(m, "3mf"));
            Object gateStatus = print.get("gateStatus");
            summary.put("gateStatus", gateStatus == null
                    ? (report.get("gateReasons") != null ? "fail" : "unknown") : gateStatus);
            summary.put("gateReasons", report.get("gateReasons"));
            summary.put("check", report.get("check"));
            if (report.get("check") != null) {
                summary.put("checkEvidence", "worker-reported");
            }
            summary.put("printGeometryHash", print.get("printGeometryHash"));
            return summary;
        }
        return Map.of("requested", false);
    }

    /**
     * Locates the sealed version produced by this build by build id, source hash, revision, base
     * version and glb path; restored copies carry no build id and never match.
     */
    public Map<String, Object> printSummary(String id, CadBuild build) throws IOException {
        for (var sealed : versions(get(id))) {
            if (build.buildId() == null
                    || !build.buildId().equals(sealed.get("buildId"))
                    || !java.util.Objects.equals(build.sourceHash(), sealed.get("sourceHash"))
                    || !java.util.Objects.equals(build.revisionId(), sealed.get("revisionId"))
                    || sealed.get("baseVersion") == null
                    || number(sealed.get("baseVersion")) != build.baseVersion()
                    || !java.util.Objects.equals(build.glb(), sealed.get("glb"))) {
                continue;
            }
            return printSummary(id, resolvedVersion(sealed));
        }
        return Map.of("requested", false, "reason", "print_model_identity_unavailable");
    }

    // The model's own evaluation first, then every stored evaluation
    private static List<String> candidateIds(Map<String, Object> model, Map<String, Object> project) {
        // The contains check keeps order and skips the primary id when it reappears among the
        // stored keys.
        var candidates = new ArrayList<String>();
        String primary = (String) model.get("evaluationId");
        if (primary != null) {
            candidates.add(primary);
        }
        for (String key : map(project.get("cadEvaluations")).keySet()) {
            if (!candidates.contains(key)) {
                candidates.add(key);
            }
        }
        return candidates;
    }

    /**
     * Polls every 250 ms for up to 150,000 ms, inside the 180,000 ms window after which
     * currentBuild interrupts a build itself; on timeout the build is interrupted here.
     */
    public CadBuild awaitBuild(String id, CadBuild pending) throws IOException {
        long deadline = System.currentTimeMillis() + 150_000;
        try {
            while (System.currentTimeMillis() < deadline) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                CadBuild current = currentBuild(id);
                // A missing or different build means this one was replaced, which fails as
                // candidate_stale.
                if (current == null || !pending.buildId().equals(current.buildId())) {
                    throw new IllegalArgumentException("candidate_stale");
                }
                if (current.terminal()) {
                    return current;
                }
                Thread.sleep(250);
            }
            return interruptBuild(id, pending);
        } catch (InterruptedException exception) {
            finish(id, pending.buildId(), pending.hostRequestId(), "cancelled", "cancelled");
            Thread.currentThread().interrupt();
            throw new IllegalArgumentException("Build cancelled", exception);
        }
    }

    /**
     * Writes the build's JSON record at each state change; IOException is rethrown unchecked
     * because it is called from mutateCad callbacks.
     */
    private void writeBuild(String id, CadBuild build) {
        try {
            workspace.saveAigcArtifact(id, "builds/" + build.buildId() + "/build.json",
                    mapper.writeValueAsBytes(build));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Writes the code and a manifest for the revision under source/<revision>/, then points the
     * project's code, assembly, revision, source hash and references at them. Callers compute the
     * hash from the same code, recipe and references they pass.
     */
    private void adoptSource(String id, Map<String, Object> p, String revision, String code,
                             Map<String, Object> recipe, String hash, List<CadReference> references) {
        try {
            workspace.saveAigcArtifact(id, "source/" + revision + "/main.js", code.getBytes(StandardCharsets.UTF_8));
            workspace.saveAigcArtifact(id, "source/" + revision + "/manifest.json", mapper.writeValueAsBytes(Map
                    .ofEntries(Map.entry("schemaVersion", 1), Map.entry("revisionId", revision),
                            Map.entry("sourceHash", hash), Map.entry("units", "mm"),
                            Map.entry("axisConvention", "Y-up"), Map.entry("assembly", recipe),
                            Map.entry("references", references))));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        p.put("cadCode", code);
        p.put("cadAssembly", recipe);
        p.put("cadRevision", revision);
        p.put("cadSourceHash", hash);
        p.put("cadReferences", references);
    }

    /**
     * A build blocks new builds and restores only while non-terminal, from this epoch and younger
     * than 180,000 ms; past that, requests proceed without waiting for currentBuild to interrupt
     * it.
     */
    private boolean buildBusy(Map<String, Object> p) {
        CadBuild build = decode(p.get("cadBuild"));
        return build != null && !build.terminal()
                && epoch.equals(p.get("cadBuildEpoch"))
                && System.currentTimeMillis() - number(p.get("cadBuildStartedAt")) < 180_000;
    }

    /**
     * Converts each sealed entry to a map through the mapper; entries that are not maps are
     * dropped.
     */
    private List<Map<String, Object>> versions(Map<String, Object> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (p.get("cadVersions") instanceof List<?> old) {
            for (Object item : old) {
                if (item instanceof Map<?, ?> m) {
                    out.add(mapper.convertValue(m, Map.class));
                }
            }
        }
        return out;
    }

    /**
     * The build must carry both given ids; a host holding an old build or request id is refused
     * with Build identity mismatch.
     */
    private CadBuild matching(Map<String, Object> p, String buildId, String requestId) {
        CadBuild build = decode(p.get("cadBuild"));
        if (build == null || !build.buildId().equals(buildId) || !build.hostRequestId().equals(requestId)) {
            throw new IllegalArgumentException("Build identity mismatch");
        }
        return build;
    }

    private CadBuild decode(Object raw) {
        return raw == null ? null : mapper.convertValue(raw, CadBuild.class);
    }

    /**
     * Non-maps become an immutable empty map, so callers that modify the result copy it first.
     */
    private static Map<String, Object> map(Object raw) {
        return raw instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    private Map<String, Object> assembly(Map<String, Object> p) {
        return map(p.get("cadAssembly"));
    }

    /**
     * Non-numeric values, including null, read as 0, and fractions are truncated.
     */
    public static long number(Object raw) {
        return raw instanceof Number n ? n.longValue() : 0;
    }

    /**
     * Keeps only the last path segment after turning backslashes into slashes, drops control and
     * format characters, caps at 256 UTF-16 units, and trims. Example: "C:\scans\ photo.png"
     * becomes "photo.png"; an empty result, "." or ".." becomes "reference".
     */
    private static String referenceName(String name) {
        String value = name == null ? "reference" : name.replace('\\', '/');
        int slash = value.lastIndexOf('/');
        value = value.substring(slash + 1);
        StringBuilder clean = new StringBuilder();
        value.codePoints().filter(codePoint -> !Character.isISOControl(codePoint)
                        && Character.getType(codePoint) != Character.FORMAT)
                .forEach(codePoint -> {
                    // A code point is appended only if it fits whole, so a surrogate pair is never
                    // split at the limit.
                    if (clean.length() + Character.charCount(codePoint) <= 256) {
                        clean.appendCodePoint(codePoint);
                    }
                });
        value = clean.toString().trim();
        return value.isEmpty() || value.equals(".") || value.equals("..") ? "reference" : value;
    }

    /**
     * Decodes stored reference metadata, rebuilding each item through the CadReference
     * constructor, then applies the shared budgets. Null means no references; anything not a list
     * of at most 8 items is refused.
     */
    private List<CadReference> referenceList(Object raw) {
        if (raw == null) {
            return List.of();
        }
        if (!(raw instanceof List<?> list) || list.size() > MAX_REFERENCES) {
            throw new IllegalArgumentException("reference_count_budget");
        }
        List<CadReference> references = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof CadReference || item instanceof Map) {
                references.add(mapper.convertValue(item, CadReference.class));
                continue;
            }
            throw new IllegalArgumentException("reference_metadata_invalid");
        }
        validateReferenceBudgets(references);
        return List.copyOf(references);
    }

    /**
     * Checks count, unique ids, total bytes and total pixels, then for each derived reference that
     * its source is in the same list and is not itself, that the crop fits the source, and that
     * the crop size equals the derived image size. Example: a 300 × 200 crop at x 50 needs a
     * source at least 350 wide and a stored image of 300 × 200.
     */
    private static void validateReferenceBudgets(List<CadReference> references) {
        if (references.size() > MAX_REFERENCES) {
            throw new IllegalArgumentException("reference_count_budget");
        }
        long bytes = 0;
        long pixels = 0;
        Set<String> seen = new HashSet<>();
        for (CadReference reference : references) {
            if (reference == null || !seen.add(reference.id())) {
                throw new IllegalArgumentException("reference_metadata_invalid");
            }
            bytes += reference.bytes();
            // Long sums cannot overflow here; eight images of 1,048,576 pixels total 8,388,608,
            // twice the 4,194,304 cap.
            pixels += (long) reference.width() * reference.height();
        }
        if (bytes > MAX_REFERENCE_BYTES) {
            throw new IllegalArgumentException("reference_bytes_budget");
        }
        if (pixels > MAX_REFERENCE_TOTAL_PIXELS) {
            throw new IllegalArgumentException("reference_pixels_budget");
        }
        for (CadReference reference : references) {
            if (reference.derivation() == null) {
                continue;
            }
            var derivation = reference.derivation();
            CadReference source = references.stream()
                    .filter(parent -> parent.id().equals(derivation.sourceId()))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("reference_source_unavailable"));
            if (source.id().equals(reference.id())
                    || derivation.crop().get(0) + derivation.crop().get(2) > source.width()
                    || derivation.crop().get(1) + derivation.crop().get(3) > source.height()
                    || derivation.crop().get(2) != reference.width()
                    || derivation.crop().get(3) != reference.height()) {
                throw new IllegalArgumentException("reference_crop_invalid");
            }
        }
    }

    /**
     * Budget checks, then a full read of every reference file; runs before each source adoption,
     * build request, claim and publish.
     */
    private void verifyReferences(String id, List<CadReference> references) {
        validateReferenceBudgets(references);
        for (CadReference reference : references) {
            readReferenceContent(id, reference);
        }
    }

    /**
     * Reads at most the recorded byte count, then requires the exact length and hash, valid
     * framing, a reader format matching the stored MIME type, matching dimensions and a successful
     * full decode. Any IOException becomes reference_unavailable.
     */
    private byte[] readReferenceContent(String projectId, CadReference reference) {
        try {
            byte[] bytes = workspace.readFileBytes(
                    "multimodal/aigc/" + projectId + "/references/" + reference.id(), reference.bytes());
            if (bytes == null || bytes.length != reference.bytes() || !reference.id().equals(hash(bytes))) {
                throw new IllegalArgumentException("reference_hash_mismatch");
            }
            validateImageFraming(bytes);
            try (var input = new MemoryCacheImageInputStream(new java.io.ByteArrayInputStream(bytes))) {
                var reader = imageReader(input);
                try {
                    reader.setInput(input, true, true);
                    String mime = "PNG".equalsIgnoreCase(reader.getFormatName()) ? "image/png"
                            : "JPEG".equalsIgnoreCase(reader.getFormatName()) ? "image/jpeg" : "";
                    // A PNG stored as image/jpeg, or an image whose size differs from the
                    // metadata, is refused.
                    if (!reference.mimeType().equals(mime)
                            || reader.getWidth(0) != reference.width()
                            || reader.getHeight(0) != reference.height()) {
                        throw new IllegalArgumentException("reference_metadata_invalid");
                    }
                    var image = reader.read(0);
                    if (image == null) {
                        throw new IllegalArgumentException("reference_image_invalid");
                    }
                    image.flush();
                } finally {
                    reader.dispose();
                }
            }
            return bytes;
        } catch (IOException exception) {
            throw new IllegalArgumentException("reference_unavailable", exception);
        }
    }

    /**
     * Uses the first reader offered for the stream and accepts only the listed format names; a
     * read warning is turned into an exception, so images that decode only with warnings are
     * refused.
     */
    private static javax.imageio.ImageReader imageReader(MemoryCacheImageInputStream input) throws IOException {
        var readers = ImageIO.getImageReaders(input);
        if (!readers.hasNext()) {
            throw new IllegalArgumentException("reference_image_invalid");
        }
        var reader = readers.next();
        if (!java.util.Set.of("PNG", "JPEG", "JPG", "GIF", "BMP", "TIFF", "TIF")
                .contains(reader.getFormatName().toUpperCase(Locale.ROOT))) {
            reader.dispose();
            throw new IllegalArgumentException("reference_format_unsupported");
        }
        reader.addIIOReadWarningListener((source, warning) -> {
            throw new IllegalArgumentException("reference_image_invalid");
        });
        return reader;
    }

    // Pixel count from the PNG IHDR or JPEG SOF header, or -1 when it cannot be read
    static long headerPixels(byte[] bytes) {
        // PNG needs at least 24 bytes: signature bytes, a chunk length, the chunk type checked as
        // text, then width and height as big-endian unsigned 32-bit values at offsets 16 and 20.
        // Example: 4000 and 3000 give 12,000,000.
        if (bytes.length >= 24 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P'
                && bytes[2] == 'N' && bytes[3] == 'G' && bytes[12] == 'I'
                && bytes[13] == 'H' && bytes[14] == 'D' && bytes[15] == 'R') {
            long width = Integer.toUnsignedLong(java.nio.ByteBuffer.wrap(bytes, 16, 4).getInt());
            long height = Integer.toUnsignedLong(java.nio.ByteBuffer.wrap(bytes, 20, 4).getInt());
            return width > 0 && height > 0 ? width * height : -1;
        }
        // The JPEG walk skips bytes until a 0xFF, stops with -1 at markers 0xD9 or 0xDA, reads the
        // size from a frame marker, and otherwise jumps over the segment using its two-byte
        // length.
        if (bytes.length >= 4 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) {
            int offset = 2;
            while (offset + 9 < bytes.length) {
                if ((bytes[offset] & 0xFF) != 0xFF) {
                    offset++;
                    continue;
                }
                int marker = bytes[offset + 1] & 0xFF;
                if (marker == 0xD9 || marker == 0xDA) {
                    return -1;
                }
                // Markers 0xC0 to 0xCF are taken as frame headers except 0xC4, 0xC8 and 0xCC;
                // height is at offset 5 and width at 7, each two bytes big-endian.
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    long height = ((bytes[offset + 5] & 0xFFL) << 8) | (bytes[offset + 6] & 0xFFL);
                    long width = ((bytes[offset + 7] & 0xFFL) << 8) | (bytes[offset + 8] & 0xFFL);
                    return width > 0 && height > 0 ? width * height : -1;
                }
                int length = ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
                // A length below 2 would not move past the marker, so the walk gives up instead of
                // looping.
                if (length < 2) {
                    return -1;
                }
                offset += 2 + length;
            }
        }
        return -1;
    }

    /**
     * Turns an upload into a stored reference: budget checks on the raw bytes and reported size, a
     * subsampled decode, a bicubic resize to fit both the 2048 side and 1,048,576 pixel limits,
     * and re-encoding as PNG when any pixel is not opaque, else JPEG.
     */
    private static NormalizedReference normalizeReference(String name, byte[] source) {
        if (source == null || source.length == 0 || source.length > MAX_REFERENCE_SOURCE_BYTES) {
            throw new IllegalArgumentException("reference_source_bytes_budget");
        }
        // headerPixels returns -1 for formats it cannot read, which passes here; the decoder's
        // reported size is checked against the same limit below.
        long sourcePixels = headerPixels(source);
        if (sourcePixels > MAX_REFERENCE_SOURCE_PIXELS) {
            throw new IllegalArgumentException("reference_source_pixels_budget");
        }
        java.awt.image.BufferedImage decoded = null;
        java.awt.image.BufferedImage output = null;
        NormalizedReference referenceAndBytes;
        try (var input = new MemoryCacheImageInputStream(new java.io.ByteArrayInputStream(source))) {
            var reader = imageReader(input);
            try {
                reader.setInput(input, true, true);
                int sourceWidth = reader.getWidth(0);
                int sourceHeight = reader.getHeight(0);
                if (sourceWidth <= 0 || sourceHeight <= 0
                        || (long) sourceWidth * sourceHeight > MAX_REFERENCE_SOURCE_PIXELS) {
                    throw new IllegalArgumentException("reference_source_pixels_budget");
                }
                if ("GIF".equalsIgnoreCase(reader.getFormatName())) {
                    // For GIF, the screen size in bytes 6 to 9, each a little-endian 16-bit value,
                    // is checked as well as the first frame's size.
                    if (source.length < 10) {
                        throw new IllegalArgumentException("reference_image_invalid");
                    }
                    int screenWidth = (source[6] & 0xFF) | ((source[7] & 0xFF) << 8);
                    int screenHeight = (source[8] & 0xFF) | ((source[9] & 0xFF) << 8);
                    if (screenWidth <= 0 || screenHeight <= 0
                            || (long) screenWidth * screenHeight > MAX_REFERENCE_SOURCE_PIXELS) {
                        throw new IllegalArgumentException("reference_source_pixels_budget");
                    }
                }
                validateImageFraming(source);
                // Example: 4000 × 3000 gives a side ratio of 0.512 and a pixel ratio of
                // sqrt(1,048,576 / 12,000,000) ≈ 0.2956, so scale 0.2956 and a target of 1182 ×
                // 886 (1,047,252 pixels). Images already within limits keep scale 1.
                double scale = Math.min(1,
                        Math.min((double) MAX_REFERENCE_SIDE / Math.max(sourceWidth, sourceHeight),
                                Math.sqrt((double) MAX_REFERENCE_PIXELS / ((long) sourceWidth * sourceHeight))));
                int width = Math.max(1, (int) Math.floor(sourceWidth * scale));
                int height = Math.max(1, (int) Math.floor(sourceHeight * scale));
                var parameters = reader.getDefaultReadParam();
                // Steps are the ceiling of source over target, so the decoded image is never
                // larger than the target: 4000 / 1182 rounds up to 4, giving a 1000 × 750 decode
                // that drawImage then scales to 1182 × 886.
                int xStep = (int) ((sourceWidth + width - 1L) / width);
                int yStep = (int) ((sourceHeight + height - 1L) / height);
                parameters.setSourceSubsampling(xStep, yStep, 0, 0);
                decoded = reader.read(0, parameters);
                if (decoded == null || decoded.getWidth() > MAX_REFERENCE_SIDE
                        || decoded.getHeight() > MAX_REFERENCE_SIDE
                        || (long) decoded.getWidth() * decoded.getHeight() > MAX_REFERENCE_PIXELS) {
                    throw new IllegalArgumentException("reference_image_invalid");
                }
                // Stops at the first pixel with alpha below 255; an image whose colour model has
                // alpha but is fully opaque is stored as JPEG.
                boolean alpha = false;
                if (decoded.getColorModel().hasAlpha()) {
                    for (int y = 0; y < decoded.getHeight() && !alpha; y++) {
                        for (int x = 0; x < decoded.getWidth(); x++) {
                            if ((decoded.getRGB(x, y) >>> 24) != 0xFF) {
                                alpha = true;
                                break;
                            }
                        }
                    }
                }
                output = new java.awt.image.BufferedImage(width, height,
                        alpha ? java.awt.image.BufferedImage.TYPE_INT_ARGB
                                : java.awt.image.BufferedImage.TYPE_INT_RGB);
                var graphics = output.createGraphics();
                try {
                    // The Src composite writes source pixels, alpha included, without blending.
                    graphics.setComposite(java.awt.AlphaComposite.Src);
                    graphics.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                            java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    graphics.drawImage(decoded, 0, 0, width, height, null);
                } finally {
                    graphics.dispose();
                }
                String format = alpha ? "png" : "jpeg";
                byte[] content;
                // The stream is flushed before the buffer is read so the encoded bytes are
                // complete.
                try (var result = new ByteArrayOutputStream();
                     var stream = new MemoryCacheImageOutputStream(result)) {
                    if (!ImageIO.write(output, format, stream)) {
                        throw new IllegalArgumentException("reference_format_unsupported");
                    }
                    stream.flush();
                    content = result.toByteArray();
                }
                // The id is the SHA-256 of the re-encoded bytes, so two uploads that encode to
                // identical bytes share an id and the second is treated as a duplicate.
                CadReference reference = new CadReference(hash(content), referenceName(name),
                        "image/" + format, width, height, content.length, null);
                referenceAndBytes = new NormalizedReference(reference, content);
            } finally {
                reader.dispose();
            }
        } catch (IOException exception) {
            // Decoder IOExceptions become reference_image_invalid, and both images are flushed on
            // every path.
            throw new IllegalArgumentException("reference_image_invalid", exception);
        } finally {
            if (decoded != null) {
                decoded.flush();
            }
            if (output != null) {
                output.flush();
            }
        }
        return referenceAndBytes;
    }

    // Rejects truncated or trailing-data PNG, JPEG and GIF streams
    private static void validateImageFraming(byte[] bytes) {
        // PNG: after the 8-byte signature each chunk is a 4-byte length, a 4-byte type, data and a
        // CRC-32 over type and data. The first chunk must have the expected header type and length
        // 13, a data chunk must appear, and the closing chunk must be empty and end exactly at the
        // last byte.
        if (bytes.length >= 8 && java.nio.ByteBuffer.wrap(bytes).getLong() == 0x89504E470D0A1A0AL) {
            var buffer = java.nio.ByteBuffer.wrap(bytes);
            boolean sawData = false;
            int offset = 8;
            while (offset <= bytes.length - 12) {
                int length = buffer.getInt(offset);
                int type = buffer.getInt(offset + 4);
                // The length is read as a signed int, so values above 2^31 − 1 appear negative and
                // are refused; the bound uses long arithmetic to stay exact.
                if (length < 0 || offset + 12L + length > bytes.length
                        || (offset == 8 && (type != 0x49484452 || length != 13))) {
                    throw new IllegalArgumentException("reference_image_invalid");
                }
                var crc = new CRC32();
                crc.update(bytes, offset + 4, length + 4);
                if ((int) crc.getValue() != buffer.getInt(offset + 8 + length)) {
                    throw new IllegalArgumentException("reference_image_invalid");
                }
                if (type == 0x49444154) {
                    sawData = true;
                }
                offset += 12 + length;
                if (type == 0x49454E44) {
                    if (length != 0 || !sawData || offset != bytes.length) {
                        throw new IllegalArgumentException("reference_image_invalid");
                    }
                    return;
                }
            }
            // Running out of bytes before the closing chunk counts as truncation.
            throw new IllegalArgumentException("reference_image_invalid");
        }
        // JPEG must end with the bytes 0xFF 0xD9 and GIF with 0x3B; other formats pass through
        // unchecked here.
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8
                && (bytes.length < 4 || (bytes[bytes.length - 2] & 0xFF) != 0xFF
                || (bytes[bytes.length - 1] & 0xFF) != 0xD9)) {
            throw new IllegalArgumentException("reference_image_invalid");
        }
        if (bytes.length >= 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F'
                && bytes[bytes.length - 1] != 0x3B) {
            throw new IllegalArgumentException("reference_image_invalid");
        }
    }

    /**
     * Normalizes part transforms: each part name must be nonblank and at most 256 characters, with
     * exactly position, rotation and scale, each three finite numbers and scale strictly positive.
     * Numbers are stored as doubles, so 5 and 5.0 give the same recipe. Example: {"arm":
     * {"position": [0,0,5], "rotation": [0,0,0], "scale": [1,1,1]}} passes; scale [1,0,1] fails.
     */
    private Map<String, Object> validateAssembly(Map<String, Object> recipe) {
        if (recipe == null) {
            return Map.of();
        }
        if (recipe.size() > 4096) {
            throw new IllegalArgumentException("Assembly part budget exceeded");
        }
        // TreeMap orders part names, and the three vector keys, alphabetically.
        Map<String, Object> canonical = new TreeMap<>();
        for (var entry : recipe.entrySet()) {
            if (entry.getKey().isBlank() || entry.getKey().length() > 256
                    || !(entry.getValue() instanceof Map<?, ?> value)
                    || !value.keySet().equals(java.util.Set.of("position", "rotation", "scale"))) {
                throw new IllegalArgumentException("Invalid assembly transform");
            }
            Map<String, Object> item = new TreeMap<>();
            for (String key : List.of("position", "rotation", "scale")) {
                if (!(value.get(key) instanceof List<?> list) || list.size() != 3) {
                    throw new IllegalArgumentException("Invalid assembly vector");
                }
                List<Double> numbers = new ArrayList<>();
                for (Object raw : list) {
                    if (!(raw instanceof Number n) || !Double.isFinite(n.doubleValue())
                            || ("scale".equals(key) && n.doubleValue() <= 0)) {
                        throw new IllegalArgumentException("Invalid assembly component");
                    }
                    numbers.add(n.doubleValue());
                }
                item.put(key, numbers);
            }
            canonical.put(entry.getKey(), item);
        }
        return canonical;
    }

    /**
     * Hashes code, assembly, references and fixed settings (SDK version 1, millimetres, Y-up)
     * serialized with map keys sorted. References are sorted by id and reduced to id, type, size,
     * byte count and any derivation; the name is left out, so renaming does not change the hash,
     * and with no references the key is omitted entirely.
     */
    private String sourceHash(String code, Map<String, Object> assembly, List<CadReference> references) {
        Map<String, Object> identity = new LinkedHashMap<>(Map.of(
                "code", code, "assembly", assembly, "sdkVersion", 1, "units", "mm", "axis", "Y-up"));
        if (!references.isEmpty()) {
            identity.put("references", references.stream()
                    .sorted(java.util.Comparator.comparing(CadReference::id))
                    .map(reference -> {
                        var item = new LinkedHashMap<String, Object>(Map.of(
                                "id", reference.id(), "mimeType", reference.mimeType(),
                                "width", reference.width(), "height", reference.height(),
                                "bytes", reference.bytes()));
                        if (reference.derivation() != null) {
                            item.put("derivation", reference.derivation());
                        }
                        return item;
                    })
                    .toList());
        }
        try {
            return hash(mapper.writer().with(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
                    .writeValueAsBytes(identity));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Lowercase hex of SHA-256, the 64-character form the hash patterns in this class expect.
     */
    private static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
