package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.aigc.AigcProjectService;
import com.mivelor.server.aigc.ImageGradeAdjustments;
import com.mivelor.server.aigc.ImageGradeCalibrationIntent;
import com.mivelor.server.aigc.ImageGradeDocumentService;
import com.mivelor.server.aigc.ImageGradeEditGraph;
import com.mivelor.server.copilot.CopilotRunHandle;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Spring bean whose only instance fields are the injected document service and the static mapper.
 * All per-turn state (budgets, baseline, verification and completion) is read from and written to
 * the `CopilotRunHandle` found in the context.
 */
@Component
public class ImageGradeTool implements ToolDef {
    /**
     * `Map` entries are serialized in key order, including when `valueToTree` converts a map. Text
     * built from `Map.of` results therefore has a stable field order even though `Map.of`
     * iteration order is unspecified.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
    private static final String EMPTY_GRAPH_HASH = "image-grade:empty:v1";
    /**
     * First gate in `execute`: any action outside this set is rejected before field checks. It
     * must agree with the schema's action enum and with the dispatch switch, whose default branch
     * is reachable only if an entry is added here without a matching case.
     */
    private static final Set<String> ACTIONS = Set.of("read", "analyze", "snapshot", "listPresets",
            "referenceInitial", "analyzeReference", "matchReference", "compareReference", "proposeRegions",
            "previewGraph", "createCandidates", "upgradeCandidates", "applyCandidate", "applyAdjustments", "applyGraph",
            "restoreVersion", "export", "complete", "triage", "planCalibration", "calibrate", "deriveLut",
            "planColorize", "colorize", "proposeRasterMask", "verifyCandidate", "verifyApplied");
    /**
     * Every read, render and write goes through this service, always keyed by the project id bound
     * in the tool context.
     */
    private final ImageGradeDocumentService documents;

    public ImageGradeTool(ImageGradeDocumentService documents) {
        this.documents = documents;
    }

    /**
     * Also serves as the prefix of the permission key that `approve` builds, for example
     * `imageGrade:applyGraph:...`.
     */
    @Override
    public String getId() {
        return "imageGrade";
    }

    /**
     * Model-facing contract text. The rules it states about `expectedVersion`, complete graphs and
     * the three completion statuses are the ones `execute`, `write` and `complete` enforce.
     */
    @Override
    public String getDescription() {
        return "Read and analyze the server-bound non-destructive image grading document; request full-frame or normalized crop snapshots; list professional presets, derive bounded technical initial values from a reference, preview a professional edit graph, create up to four staged candidates or re-render outdated candidates with upgradeCandidates and receive their real pixels; or, with approval and CAS, apply a candidate, graph, complete adjustments, restore a version, or export JPEG/PNG/16-bit PNG when source precision allows. A candidate editGraph is the complete graph, not a patch; candidates and versions report graphChange against their source. Candidate creation may omit expectedVersion; canonical writes and export require it. If the original was replaced, version and candidate history is cleared: read again before proposing. Complete each turn as delivered (a verified export from this run), rejected (the server restores the starting version) or unchanged (no image change was needed). Never accepts a project id, path, URL, CSS filter or partial adjustment map.";
    }

    /**
     * Builds a fresh JSON Schema on every call: top-level properties, an `allOf` rule for
     * `complete`, and `$defs` for adjustments, edit graphs, blur and HSL parameters. `execute`
     * repeats its own checks on action, field names, versions, text fields, seeds and crops, so it
     * does not rely on the schema having been applied by the caller.
     */
    @Override
    public ObjectNode getParametersSchema() {
        // The schema forbids extra top-level properties. `execute` still tolerates a fixed set of
        // server-bound echo fields and ignores them.
        ObjectNode schema = MAPPER.createObjectNode().put("type", "object").put("additionalProperties", false);
        ObjectNode props = schema.putObject("properties");
        ObjectNode action = props.putObject("action").put("type", "string");
        // Human-readable per-action field list. The allow-sets in `execute` are what is actually
        // enforced, and they must be kept consistent with this text.
        action.put("description", "Allowed fields by action: read/listPresets: action only; analyze: candidateId; snapshot: targets, crop, maxEdge, difference; verifyCandidate: candidateId, optional difference/crop/maxEdge; verifyApplied: optional difference/crop/maxEdge; referenceInitial: referenceHash; analyzeReference: referenceHash, crop, maskHash; matchReference/compareReference also accept strength/candidateId plus sourceCrop/sourceMaskHash; proposeRegions: expectedVersion, regions; proposeRasterMask: expectedVersion, label, candidateId, crop, positiveSeeds/negativeSeeds, tolerance/localTolerance, feather, maxEdge; previewGraph: editGraph, maxEdge; createCandidates: expectedVersion, candidates; upgradeCandidates: expectedVersion, candidateIds; triage: candidateId, intent, sourceCrop, sourceMaskHash; planCalibration: referenceHash, candidateId, intent, strength, crop/mask selections; calibrate adds expectedVersion/maxRounds; deriveLut: expectedVersion, referenceHash, strength, skinPreserve, crop/mask selections; planColorize: targetHue/targetChroma/targetLightness plus candidate/mask selections; colorize adds expectedVersion/maxRounds/goalId for bounded execution;applyCandidate: expectedVersion, candidateId; applyAdjustments: expectedVersion, adjustments; applyGraph: expectedVersion, editGraph; restoreVersion: expectedVersion, versionId; export: expectedVersion, format, quality; complete: expectedVersion, status, reason. Do not mix fields from other actions; project and paths are server-bound.");
        // Mirrors `ACTIONS`. Any action added in one place needs adding to the other, to the field
        // allow-switch and to the dispatch switch.
        action.putArray("enum").add("read").add("analyze").add("snapshot").add("listPresets")
                .add("referenceInitial").add("analyzeReference")
                .add("matchReference").add("compareReference")
                .add("proposeRegions").add("previewGraph").add("createCandidates").add("upgradeCandidates").add("applyCandidate")
                .add("applyAdjustments").add("applyGraph").add("restoreVersion")
                .add("export").add("complete").add("triage").add("planCalibration").add("calibrate").add("deriveLut")
                .add("planColorize").add("colorize")
                .add("proposeRasterMask").add("verifyCandidate").add("verifyApplied");
        // The minimum of 0 matches `version()`, which rejects negative, non-integral and missing
        // values by throwing `expectedVersion_invalid`.
        props.putObject("expectedVersion").put("type", "integer").put("minimum", 0)
                .put("description", "Required for canonical writes and export. Optional for createCandidates and upgradeCandidates, which bind the current server version.");
        props.putObject("candidateId").put("type", "string").put("minLength", 1).put("maxLength", 128)
                .put("description", "For analyze or applyCandidate only; do not pass to other actions.");
        // The limits 1 to 4 and the uniqueness rule are re-checked in the `upgradeCandidates`
        // branch, which yields the same error for an empty array, more than four entries, a
        // non-text or blank entry, one longer than 128 characters, or a duplicate.
        ObjectNode candidateIds = props.putObject("candidateIds").put("type", "array").put("minItems", 1)
                .put("maxItems", 4).put("uniqueItems", true)
                .put("description", "For upgradeCandidates: IDs from read.candidateSearch.upgradableCandidateIds. Re-renders their unchanged graphs as NEW candidate IDs on the current engine; preserves old candidates and the canonical. Inspect the returned pixels before applying the new ID. Uses one candidate round.");
        candidateIds.putObject("items").put("type", "string").put("minLength", 1).put("maxLength", 128);
        props.putObject("versionId").put("type", "string").put("minLength", 1).put("maxLength", 128);
        // Both references point into `$defs`, which is created further down under the same root
        // object.
        props.putObject("adjustments").put("$ref", "#/$defs/adjustments");
        props.putObject("editGraph").put("$ref", "#/$defs/editGraph");
        // Reference images are addressed only by a 64-character lowercase hex digest, never by a
        // path or URL.
        props.putObject("referenceHash").put("type", "string").put("pattern", "^[a-f0-9]{64}$");
        props.putObject("maskHash").put("type", "string").put("pattern", "^[a-f0-9]{64}$")
                .put("description", "Optional imported raster mask for the reference; weighted geometric selection, not semantic segmentation.");
        props.putObject("sourceMaskHash").put("type", "string").put("pattern", "^[a-f0-9]{64}$")
                .put("description", "Optional imported raster mask for the current/candidate source in matchReference or compareReference.");
        // The 0.65 default named here is the literal fallback used in `execute` for
        // `matchReference`, `planCalibration`, `calibrate` and `deriveLut`.
        props.putObject("strength").put("type", "number").put("minimum", 0.05).put("maximum", 1)
                .put("description", "For matchReference: bounded reference migration strength, default 0.65. Semantic mismatches are rejected rather than forced.");
        // `intent()` turns this object into `ImageGradeCalibrationIntent`. When it is absent or
        // null, the defaults are used instead.
        ObjectNode intent = props.putObject("intent").put("type", "object").put("additionalProperties", false)
                .put("description", "Bounded calibration intent; server fills defaults and returns intentHash.");
        ObjectNode intentFields = intent.putObject("properties");
        intentFields.putObject("mood").put("type", "string")
                .putArray("enum").add("natural").add("soft").add("dramatic").add("monochrome");
        // `contrast`, `chroma` and `warmth` share the signed unit range -1 to 1.
        for (String field : List.of("contrast", "chroma", "warmth")) {
            intentFields.putObject(field).put("type", "number").put("minimum", -1).put("maximum", 1);
        }
        intentFields.putObject("skinPreserve").put("type", "boolean");
        intentFields.putObject("texturePreserve").put("type", "boolean");
        // Up to four priorities, drawn from the same role vocabulary as `crop.role`.
        intentFields.putObject("regionPriorities").put("type", "array").put("maxItems", 4)
                .putObject("items").put("type", "string")
                .putArray("enum").add("generic").add("subject").add("skin").add("sky")
                .add("highlight").add("shadow").add("texture");
        intentFields.putObject("referenceHash").put("type", "string").put("pattern", "^[a-f0-9]{64}$");
        props.putObject("skinPreserve").put("type", "boolean");
        // The `calibrate` and `colorize` branches fall back to 3 rounds, the top of this range,
        // when `maxRounds` is absent.
        props.putObject("maxRounds").put("type", "integer").put("minimum", 1).put("maximum", 3);
        props.putObject("goalId").put("type", "string").put("pattern", "^[A-Za-z0-9_-]{1,64}$");
        props.putObject("maskId").put("type", "string").put("pattern", "^[A-Za-z0-9_-]{1,64}$");
        // Optional luminance bounds for `planColorize`/`colorize`. Each one is passed as null when
        // absent so the service can choose its own handling.
        props.putObject("luminanceMinimum").put("type", "number").put("minimum", 0).put("maximum", 1);
        props.putObject("luminanceMaximum").put("type", "number").put("minimum", 0).put("maximum", 1);
        props.putObject("targetHue").put("type", "number").put("minimum", 0).put("maximum", 360);
        // The chroma ceiling of 0.4 is the same one used by `chromaMin`/`chromaMax` in the HSL
        // definition.
        props.putObject("targetChroma").put("type", "number").put("minimum", 0).put("maximum", 0.4);
        props.putObject("targetLightness").put("type", "number").put("minimum", 0).put("maximum", 1);
        props.putObject("label").put("type", "string").put("minLength", 1).put("maxLength", 64);
        // Absent tolerances reach the service as null. The defaults quoted in the descriptions are
        // applied there, not in this class.
        props.putObject("tolerance").put("type", "number").put("minimum", 0.005).put("maximum", 0.3)
                .put("description", "Global Oklab distance from the nearest positive seed; default 0.12.");
        props.putObject("localTolerance").put("type", "number").put("minimum", 0.001).put("maximum", 0.2)
                .put("description", "Maximum Oklab edge step for connected propagation; default 0.08.");
        // Both seed arrays are capped at 8 and only `positiveSeeds` requires an entry. `points()`
        // re-checks the cap and requires every seed to have exactly the numeric fields `x` and
        // `y`. A missing `negativeSeeds` becomes an empty list in `execute`.
        for (String field : List.of("positiveSeeds", "negativeSeeds")) {
            ObjectNode seeds = props.putObject(field).put("type", "array").put("maxItems", 8)
                    .put("description", "Normalized seed points. Positive seeds define connected target colours; negative seeds protect lookalikes.");
            if ("positiveSeeds".equals(field)) seeds.put("minItems", 1);
            ObjectNode seed = seeds.putObject("items").put("type", "object")
                    .put("additionalProperties", false);
            seed.putArray("required").add("x").add("y");
            ObjectNode fields = seed.putObject("properties");
            fields.putObject("x").put("type", "number").put("minimum", 0).put("maximum", 1);
            fields.putObject("y").put("type", "number").put("minimum", 0).put("maximum", 1);
        }
        // One to eight region proposals. The `proposeRegions` branch separately requires `regions`
        // to be an array before converting it to a list of maps.
        ObjectNode regions = props.putObject("regions").put("type", "array").put("minItems", 1).put("maxItems", 8)
                .put("description", "Visual region proposals only. Each becomes pending metadata, never a confirmed mask or an image edit. No confidence score or artifactHash is accepted.");
        ObjectNode region = regions.putObject("items").put("type", "object").put("additionalProperties", false);
        // All four fields of a region are required, and `additionalProperties` false keeps
        // confidence scores and `artifactHash` out, as the description states.
        region.putArray("required").add("label").add("source").add("bbox").add("suggestedMask");
        ObjectNode regionFields = region.putObject("properties");
        regionFields.putObject("label").put("type", "string").put("minLength", 1).put("maxLength", 64);
        regionFields.putObject("source").put("type", "string").putArray("enum").add("vl-grounding").add("agent-visual");
        // The bounding box uses normalized 0..1 coordinates, which the loop below applies to each
        // of `x`, `y`, `width` and `height`.
        ObjectNode bbox = regionFields.putObject("bbox").put("type", "object").put("additionalProperties", false);
        bbox.putArray("required").add("x").add("y").add("width").add("height");
        ObjectNode bboxFields = bbox.putObject("properties");
        for (String field : List.of("x", "y", "width", "height")) {
            bboxFields.putObject(field).put("type", "number").put("minimum", 0).put("maximum", 1);
        }
        // A suggested mask is limited to linear or radial shapes with an opaque parameters object.
        // Raster masks come only from `proposeRasterMask`.
        ObjectNode suggested = regionFields.putObject("suggestedMask").put("type", "object")
                .put("additionalProperties", false);
        suggested.putArray("required").add("type").add("parameters").add("feather").add("inverted");
        ObjectNode suggestedFields = suggested.putObject("properties");
        suggestedFields.putObject("type").put("type", "string").putArray("enum").add("linear").add("radial");
        suggestedFields.putObject("parameters").put("type", "object");
        suggestedFields.putObject("feather").put("type", "number").put("minimum", 0).put("maximum", 1);
        suggestedFields.putObject("inverted").put("type", "boolean");
        // `snapshot` defaults to `original` plus `current` when `targets` is omitted.
        ObjectNode targets = props.putObject("targets").put("type", "array").put("minItems", 1).put("maxItems", 4)
                .put("description", "Use original, current, or candidateId values returned by a successful createCandidates call.");
        targets.putObject("items").put("type", "string").put("minLength", 1).put("maxLength", 128);
        // Snapshot and verification branches default to 1024 pixels when `maxEdge` is absent, and
        // `previewGraph` defaults to 2048.
        props.putObject("maxEdge").put("type", "integer").put("minimum", 64).put("maximum", 2048)
                .put("description", "Snapshot longest edge. Use larger values only for detail inspection.");
        props.putObject("difference").put("type", "string").put("minLength", 1).put("maxLength", 128)
                .put("description", "Optional snapshot base: original, current or a candidateId. Each target is then returned as where its pixels differ from the base: bright marks an Oklab change of at least 0.02, dim gray is unchanged context. The receipt adds changedRatio, deltaE p50/p95/max, full-frame normalized changedBounds and a 4x4 changedRatioGrid (rows top to bottom).");
        // The ranges are declared here. `crop()` checks only the field names and that `x`, `y`,
        // `width` and `height` are numbers.
        ObjectNode crop = props.putObject("crop").put("type", "object").put("additionalProperties", false)
                .put("description", "Optional normalized geometric crop for snapshots or the reference side of reference actions.");
        ObjectNode cropFields = crop.putObject("properties");
        for (String field : List.of("x", "y", "width", "height")) {
            cropFields.putObject(field).put("type", "number");
        }
        // `withObject` returns the nodes just created in the loop, so these calls only add bounds.
        // Width and height must be strictly positive, so a zero-area crop fails the schema.
        cropFields.withObject("x").put("minimum", 0).put("maximum", 1);
        cropFields.withObject("y").put("minimum", 0).put("maximum", 1);
        cropFields.withObject("width").put("exclusiveMinimum", 0).put("maximum", 1);
        cropFields.withObject("height").put("exclusiveMinimum", 0).put("maximum", 1);
        cropFields.putObject("role").put("type", "string")
                .putArray("enum").add("generic").add("subject").add("skin").add("sky")
                .add("highlight").add("shadow").add("texture");
        crop.putArray("required").add("x").add("y").add("width").add("height");
        // A deep copy, so that replacing the description on `sourceCrop` leaves the `crop` schema
        // untouched while both share the same bounds and required fields.
        ObjectNode sourceCrop = crop.deepCopy();
        sourceCrop.put("description", "Optional normalized geometric crop for the current/candidate source in matchReference or compareReference.");
        props.set("sourceCrop", sourceCrop);
        // The cap of four per call matches the `maxPerRound` value that `read` reports.
        ObjectNode candidates = props.putObject("candidates").put("type", "array")
                .put("minItems", 1).put("maxItems", 4)
                .put("description", "Creates candidates and automatically queues their real rendered pixels for visual inspection; do not batch a dependent snapshot call. Each editGraph is the complete candidate, not a patch: copy every operation outside the candidate's stage from its source (parentCandidateId, or the current canonical) unchanged. adjustments replaces only the source's nine global sliders; HSL, recolor, curves, masks and other operators need editGraph. Candidates that render like their source, the canonical or another candidate in the call are listed in notCreated instead of being rendered.");
        // Each candidate requires `name` and `reason`. In `execute`, `text()` also rejects a blank
        // `reason`, even though the schema sets no minimum length.
        ObjectNode item = candidates.putObject("items").put("type", "object").put("additionalProperties", false);
        item.putArray("required").add("name").add("reason");
        ObjectNode candidateFields = item.putObject("properties");
        candidateFields.putObject("name").put("type", "string").put("minLength", 1).put("maxLength", 128);
        candidateFields.putObject("reason").put("type", "string").put("maxLength", 1024);
        candidateFields.putObject("adjustments").put("$ref", "#/$defs/adjustments");
        candidateFields.putObject("editGraph").put("$ref", "#/$defs/editGraph");
        // The `global` default is repeated in `execute` through `asText("global")`.
        candidateFields.putObject("stage").put("type", "string").put("default", "global")
                .put("description", "Phase this candidate searches; it may change only operations of this phase. Same-stage corrections are allowed; never descend below the parent's stage.")
                .putArray("enum").add("global").add("local").add("finish");
        candidateFields.putObject("parentCandidateId").put("type", "string").put("minLength", 1).put("maxLength", 128)
                .put("description", "Optional source candidate ID (not its name or render hash) at the same or an earlier stage. Without it the source is the current canonical.");
        candidateFields.putObject("goalId").put("type", "string").put("pattern", "^[A-Za-z0-9_-]{1,64}$")
                .put("description", "Optional stable goal identifier used to group corrections across turns.");
        candidateFields.putObject("diagnostic").put("type", "boolean").put("default", false);
        // `oneOf` accepts exactly one of `adjustments` or `editGraph`, because a candidate
        // carrying both satisfies both branches and fails. `execute` itself passes whichever of
        // the two are present, as maps or null.
        ArrayNode candidateInput = item.putArray("oneOf");
        candidateInput.addObject().putArray("required").add("adjustments");
        candidateInput.addObject().putArray("required").add("editGraph");
        props.putObject("format").put("type", "string").putArray("enum").add("png").add("png16").add("jpeg");
        props.putObject("quality").put("type", "number").put("minimum", 0.1).put("maximum", 1);
        // The three statuses are re-checked in `complete`, which returns
        // `IMAGE_GRADE_COMPLETION_INVALID` for any other value.
        props.putObject("status").put("type", "string")
                .put("description", "delivered: this run inspected original/current at full frame and exported that exact version. rejected: nothing passed; the server restores the run's starting version unless the document changed outside this run. unchanged: no image change was needed, such as a question or an assessment; the starting graph must still be current.")
                .putArray("enum").add("delivered").add("rejected").add("unchanged");
        props.putObject("reason").put("type", "string").put("minLength", 1).put("maxLength", 2048)
                .put("description", "For complete: the observed acceptance, rejection or no-change reasons in the user's language.");
        // Conditional rule: when `action` is `complete`, the fields `expectedVersion`, `status`
        // and `reason` become required. At run time the same fields are enforced by `version()`
        // and `text()`.
        ObjectNode completionCondition = schema.putArray("allOf").addObject();
        ObjectNode completionIf = completionCondition.putObject("if");
        completionIf.putObject("properties").putObject("action").put("const", "complete");
        completionIf.putArray("required").add("action");
        completionCondition.putObject("then").putArray("required")
                .add("expectedVersion").add("status").add("reason");
        // The nine global sliders are all required, so `applyAdjustments` always sends a complete
        // set. Exposure is bounded to ±5 and the rest to ±100.
        ObjectNode adjustment = schema.putObject("$defs").putObject("adjustments")
                .put("type", "object").put("additionalProperties", false);
        ObjectNode fields = adjustment.putObject("properties");
        fields.putObject("exposure").put("type", "number").put("minimum", -5).put("maximum", 5);
        for (String field : List.of("contrast", "highlights", "shadows", "whites", "blacks", "saturation", "temperature", "tint")) {
            fields.putObject(field).put("type", "number").put("minimum", -100).put("maximum", 100);
        }
        adjustment.putArray("required").add("exposure").add("contrast").add("highlights").add("shadows")
                .add("whites").add("blacks").add("saturation").add("temperature").add("tint");
        // `withObject` reuses the `$defs` node created above. Calling `putObject("$defs")` again
        // would replace it and drop the `adjustments` definition.
        ObjectNode editGraph = schema.withObject("$defs").putObject("editGraph")
                .put("type", "object").put("additionalProperties", false);
        ObjectNode graphFields = editGraph.putObject("properties");
        // Only schema version 2 graphs are accepted.
        graphFields.putObject("schemaVersion").put("type", "integer").put("const", 2);
        // A graph carries 1 to 64 operations and, further down, up to 32 masks.
        ObjectNode operations = graphFields.putObject("operations").put("type", "array").put("minItems", 1).put("maxItems", 64);
        ObjectNode operation = operations.putObject("items").put("type", "object").put("additionalProperties", false);
        ObjectNode operationFields = operation.putObject("properties");
        operationFields.putObject("operationId").put("type", "string").put("pattern", "^[A-Za-z0-9_-]{1,64}$");
        operationFields.putObject("type").put("type", "string").putArray("enum").add("adjustments").add("toneCurve")
                .add("hsl").add("recolor").add("colorTune").add("vibrance").add("colorGrading")
                .add("dehaze").add("detail").add("blur").add("viewTransform").add("displayLut");
        operationFields.putObject("enabled").put("type", "boolean");
        operationFields.putObject("parameters").put("type", "object");
        // A mask reference may be a string or null. The blur rule below narrows it to a required
        // string.
        operationFields.putObject("maskId").putArray("type").add("string").add("null");
        operationFields.putObject("phase").put("type", "string")
                .putArray("enum").add("global").add("local").add("finish");
        // `maskId` is not in this list because only blur operations must name a mask.
        operation.putArray("required").add("operationId").add("type").add("enabled").add("parameters").add("phase");
        // Parameter shape for blur operations. It is applied only through the conditional below,
        // not directly to every operation.
        ObjectNode blurParameters = schema.withObject("$defs").putObject("blur")
                .put("type", "object").put("additionalProperties", false);
        ObjectNode blurFields = blurParameters.putObject("properties");
        blurFields.putObject("mode").put("type", "string").putArray("enum").add("gaussian").add("disc");
        // The radius is measured in full-resolution pixels. A radius of 0 leaves the image
        // unchanged and 32 is the largest kernel allowed.
        blurFields.putObject("radius").put("type", "integer").put("minimum", 0).put("maximum", 32)
                .put("description", "Kernel support radius in full-resolution source pixels; zero is identity.");
        blurFields.putObject("highlightGain").put("type", "number").put("minimum", 0).put("maximum", 1);
        blurParameters.putArray("required").add("mode").add("radius").add("highlightGain");
        // Per-type conditions on each operation. The parameters of other types stay unconstrained
        // objects.
        ArrayNode conditions = operation.putArray("allOf");
        // A blur must name a mask and run in the `local` phase. An unmasked or global blur fails
        // validation.
        ObjectNode blurCondition = conditions.addObject();
        ObjectNode blurIf = blurCondition.putObject("if");
        blurIf.putObject("properties").putObject("type").put("const", "blur");
        blurIf.putArray("required").add("type");
        ObjectNode blurThen = blurCondition.putObject("then");
        blurThen.putArray("required").add("maskId");
        ObjectNode blurThenFields = blurThen.putObject("properties");
        blurThenFields.putObject("parameters").put("$ref", "#/$defs/blur");
        blurThenFields.putObject("maskId").put("type", "string").put("pattern", "^[A-Za-z0-9_-]{1,64}$");
        blurThenFields.putObject("phase").put("const", "local");
        // Parameter shape applied to operations of type `hsl`.
        ObjectNode hslParameters = schema.withObject("$defs").putObject("hsl")
                .put("type", "object").put("additionalProperties", false)
                .put("description", "Changes the Oklab colours selected by hue (and optional chroma bounds); partially selected colours change in proportion to their selection.");
        ObjectNode hslFields = hslParameters.putObject("properties");
        hslFields.putObject("targetHue").put("type", "number").put("minimum", 0).put("maximum", 360)
                .put("description", "Oklab hue in degrees, the units of analysis oklab.hue.meanDegrees and skinTone.meanHueDegrees.");
        // Example: with `range` 30, hues within 15° of `targetHue` are fully selected, and
        // selection falls to zero at 30° away.
        hslFields.putObject("range").put("type", "number").put("minimum", 1).put("maximum", 180)
                .put("description", "Hue distance in degrees at which selection reaches zero; selection is full within half of it.");
        hslFields.putObject("hueShift").put("type", "number").put("minimum", -180).put("maximum", 180)
                .put("description", "Degrees added to the Oklab hue.");
        // Example: saturation -50 halves chroma (1 - 0.5), while +100 doubles it.
        hslFields.putObject("saturation").put("type", "number").put("minimum", -100).put("maximum", 100)
                .put("description", "Scales Oklab chroma by 1 + saturation/100: -100 makes the colour neutral, +100 doubles its chroma.");
        // Worked example for L = 0.5: lightness -100 gives 0.5 × (1 - 0.5) = 0.25, and +100 gives
        // 0.5 + 0.5 × 0.5 = 0.75. Both results stay inside 0..1.
        hslFields.putObject("lightness").put("type", "number").put("minimum", -100).put("maximum", 100)
                .put("description", "Moves Oklab lightness L toward black (negative) or white (positive) by lightness/200 of the remaining distance, so L' = L*(1 + lightness/200) when darker and L + (1 - L)*lightness/200 when lighter; an L between 0 and 1 stays strictly between them.");
        // Example: with `chromaMin` 0.10, selection is full at 0.10 or higher and falls to none at
        // 0.08.
        hslFields.putObject("chromaMin").put("type", "number").put("minimum", 0).put("maximum", 0.4)
                .put("description", "Optional Oklab chroma, the units of analysis oklab.chroma: full selection at or above it, none 0.02 below. Omit for no lower bound.");
        hslFields.putObject("chromaMax").put("type", "number").put("minimum", 0).put("maximum", 0.4)
                .put("description", "Optional Oklab chroma, not below chromaMin: full selection at or below it, none 0.02 above. Omit for no upper bound.");
        hslParameters.putArray("required").add("targetHue").add("range").add("hueShift").add("saturation").add("lightness");
        // For HSL operations, only the parameters are constrained. Mask and phase stay free.
        ObjectNode hslCondition = conditions.addObject();
        ObjectNode hslIf = hslCondition.putObject("if");
        hslIf.putObject("properties").putObject("type").put("const", "hsl");
        hslIf.putArray("required").add("type");
        hslCondition.putObject("then").putObject("properties").putObject("parameters").put("$ref", "#/$defs/hsl");
        // Masks are declared once per graph and referenced from operations by `maskId`.
        ObjectNode masks = graphFields.putObject("masks").put("type", "array").put("maxItems", 32);
        ObjectNode mask = masks.putObject("items").put("type", "object").put("additionalProperties", false);
        ObjectNode maskFields = mask.putObject("properties");
        maskFields.putObject("maskId").put("type", "string").put("pattern", "^[A-Za-z0-9_-]{1,64}$");
        // `artifactHash` may be null, so mask types not backed by a stored artifact can omit it.
        maskFields.putObject("type").put("type", "string").putArray("enum").add("linear").add("radial").add("luminance").add("raster").add("semantic");
        maskFields.putObject("parameters").put("type", "object");
        maskFields.putObject("artifactHash").putArray("type").add("string").add("null");
        maskFields.putObject("inverted").put("type", "boolean");
        maskFields.putObject("feather").put("type", "number").put("minimum", 0).put("maximum", 1);
        mask.putArray("required").add("maskId").add("type").add("parameters").add("inverted").add("feather");
        // Every graph must carry `schemaVersion`, `operations` and `masks`, even when the mask
        // list is empty.
        editGraph.putArray("required").add("schemaVersion").add("operations").add("masks");
        schema.putArray("required").add("action");
        return schema;
    }

    /**
     * Single entry point. Guards run in a fixed order: context binding, action, allowed fields,
     * version parsing, run observation, then per-action work. Every exception is turned into an
     * error result rather than propagated.
     */
    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        // The project id comes only from the context's extras under a reserved key, which is why
        // no argument can select a project.
        Object bound = context == null || context.extra() == null
                ? null : context.extra().get("__copilot_image_grade_project_id__");
        // A non-string or blank binding stops the call before any argument is read. Past this
        // point, `context` and its extras are known to be non-null.
        if (!(bound instanceof String id) || id.isBlank()) {
            return ToolResult.error("IMAGE_GRADE_CONTEXT_MISSING");
        }
        // A missing or non-text `action` reads as an empty string, which is not in `ACTIONS`, so
        // it is rejected together with non-object arguments.
        if (args == null || !args.isObject() || !ACTIONS.contains(args.path("action").asText())) {
            return ToolResult.error("IMAGE_GRADE_INVALID_ARGS");
        }
        String action = args.path("action").asText();
        // Per-action field allow-list. The default branch covers `read` and `listPresets`, which
        // accept only `action`.
        Set<String> allowed = switch (action) {
            case "analyze" -> Set.of("action", "candidateId");
            case "snapshot" -> Set.of("action", "targets", "crop", "maxEdge", "difference");
            case "verifyCandidate" -> Set.of("action", "candidateId", "difference", "crop", "maxEdge");
            case "verifyApplied" -> Set.of("action", "difference", "crop", "maxEdge");
            case "referenceInitial" -> Set.of("action", "referenceHash");
            case "analyzeReference" -> Set.of("action", "referenceHash", "crop", "maskHash");
            case "matchReference" -> Set.of("action", "referenceHash", "strength",
                    "crop", "maskHash", "sourceCrop", "sourceMaskHash");
            case "compareReference" -> Set.of("action", "referenceHash", "candidateId",
                    "crop", "maskHash", "sourceCrop", "sourceMaskHash");
            case "triage" -> Set.of("action", "candidateId", "intent", "sourceCrop", "sourceMaskHash");
            case "planColorize" -> Set.of("action", "candidateId", "maskId", "maskHash", "luminanceMinimum",
                    "luminanceMaximum", "feather", "targetHue", "targetChroma", "targetLightness", "sourceCrop");
            case "colorize" -> Set.of("action", "expectedVersion", "candidateId", "maskId", "maskHash",
                    "luminanceMinimum", "luminanceMaximum", "feather", "targetHue", "targetChroma",
                    "targetLightness", "sourceCrop", "maxRounds", "goalId");
            case "planCalibration" -> Set.of("action", "referenceHash", "candidateId", "intent",
                    "strength", "crop", "maskHash", "sourceCrop", "sourceMaskHash");
            case "calibrate" -> Set.of("action", "expectedVersion", "referenceHash", "intent",
                    "strength", "maxRounds", "crop", "maskHash", "sourceCrop", "sourceMaskHash");
            case "deriveLut" -> Set.of("action", "expectedVersion", "referenceHash", "strength",
                    "skinPreserve", "crop", "maskHash", "sourceCrop", "sourceMaskHash");
            case "proposeRegions" -> Set.of("action", "expectedVersion", "regions");
            case "proposeRasterMask" -> Set.of("action", "expectedVersion", "candidateId", "label", "crop",
                    "positiveSeeds", "negativeSeeds", "tolerance", "localTolerance", "feather", "maxEdge");
            case "previewGraph" -> Set.of("action", "editGraph", "maxEdge");
            case "createCandidates" -> Set.of("action", "expectedVersion", "candidates");
            case "upgradeCandidates" -> Set.of("action", "expectedVersion", "candidateIds");
            case "applyCandidate" -> Set.of("action", "expectedVersion", "candidateId");
            case "applyAdjustments" -> Set.of("action", "expectedVersion", "adjustments");
            case "applyGraph" -> Set.of("action", "expectedVersion", "editGraph");
            case "restoreVersion" -> Set.of("action", "expectedVersion", "versionId");
            case "export" -> Set.of("action", "expectedVersion", "format", "quality");
            case "complete" -> Set.of("action", "expectedVersion", "status", "reason");
            default -> Set.of("action");
        };
        // Every top-level field not allowed for this action is collected, so the error can list
        // all offenders at once.
        List<String> unknown = new java.util.ArrayList<>();
        for (Iterator<String> names = args.fieldNames(); names.hasNext();) {
            String field = names.next();
            if (!allowed.contains(field)) unknown.add(field);
        }
        if (!unknown.isEmpty()) {
            // Echoes of server-bound fields are tolerated and ignored; anything else is rejected.
            Set<String> serverBoundEcho = Set.of("project", "projectId", "path",
                    "paths", "url", "id");
            // If every unknown field is an echo, the call proceeds with those fields ignored. For
            // example, `read` with `projectId` passes, while `read` with `candidateId` is
            // rejected, and the message lists the allowed set.
            if (!unknown.stream().allMatch(serverBoundEcho::contains)) {
                return ToolResult.error("IMAGE_GRADE_INVALID_ARGS: unknown field(s) "
                        + unknown + " for action '" + action + "'; allowed fields: "
                        + allowed + ". project/paths are server-bound: omit them.");
            }
        }
        try {
            // The expected version is resolved before any work. Candidate actions take the
            // supplied value or else the server's current version. The listed writes and proposals
            // must supply a valid one, because `version()` throws and the generic catch reports
            // `IMAGE_GRADE_<action>_FAILED`. All other actions get -1, which they never use.
            long version = switch (action) {
                case "createCandidates", "upgradeCandidates" -> args.has("expectedVersion") ? version(args)
                        : ImageGradeDocumentService.version(documents.get(id));
                case "proposeRegions", "proposeRasterMask" -> version(args);
                case "applyCandidate", "applyAdjustments", "applyGraph", "restoreVersion",
                        "export", "complete", "calibrate", "deriveLut", "colorize" -> version(args);
                default -> -1L;
            };
            // Without a run handle, budgets, baselines, verification and completion tracking are
            // all skipped.
            CopilotRunHandle run = context.extra().get("codingRun") instanceof CopilotRunHandle handle
                    ? handle : null;
            if (run != null) {
                // Every call reports the current document to the run, so an outside edit is
                // flagged before any branch acts on it.
                Map<String, Object> current = documents.get(id);
                observeDocument(id, current, run);
                // Re-validates an earlier completion of this run. Only the side effect matters
                // here: a mismatch marks an external change, and the return value is ignored.
                if (!run.imageGradeCompletion().isEmpty()) isCompletionCurrent(id, run);
            }
            return switch (action) {
                // `read` accepts a null run and then reports the default budget.
                case "read" -> ToolResult.success("Image grading document", output(read(id, run)));
                case "analyze" -> ToolResult.success("Image grading analysis",
                        output(documents.analysis(id, args.has("candidateId") ? text(args, "candidateId") : null)));
                case "snapshot" -> {
                    // Targets default to `original` and `current`, and a crop of null means the
                    // full frame.
                    List<String> targets = args.has("targets")
                            ? MAPPER.convertValue(args.path("targets"), new TypeReference<List<String>>() {})
                            : List.of("original", "current");
                    int maxEdge = args.has("maxEdge") ? args.path("maxEdge").asInt() : 1024;
                    Map<String, Object> receipt = documents.snapshot(id, targets, crop(args.path("crop")),
                            maxEdge, args.has("difference") ? text(args, "difference") : null);
                    // The full receipt is returned both as structured `imageGradeSnapshot` data
                    // and as model text.
                    yield new ToolResult("Image grading visual snapshot", Map.of(
                            "imageGradeSnapshot", receipt),
                            output(Map.of("snapshot", receipt)), List.of());
                }
                case "verifyCandidate" -> {
                    // `candidateId` is required here through `text()`. `maxEdge` defaults to 1024,
                    // as it does for snapshots.
                    Map<String, Object> receipt = documents.verifyCandidate(id,
                            text(args, "candidateId"),
                            args.has("difference") ? text(args, "difference") : null,
                            crop(args.path("crop")), args.has("maxEdge") ? args.path("maxEdge").asInt() : 1024);
                    // The model text carries only six receipt fields, while the structured data
                    // keeps the whole receipt. `Map.of` rejects null values, so a receipt missing
                    // any of these six keys ends in the generic failure error.
                    yield new ToolResult("Image grading candidate verification package",
                            Map.of("imageGradeSnapshot", receipt),
                            output(Map.of("verificationId", receipt.get("verificationId"),
                                    "documentVersion", receipt.get("documentVersion"),
                                    "target", receipt.get("target"),
                                    "nextAction", receipt.get("nextAction"),
                                    "checks", receipt.get("checks"),
                                    "components", receipt.get("components"))), List.of());
                }
                case "verifyApplied" -> {
                    // Same shape as `verifyCandidate`, but without a candidate: the service
                    // verifies the applied version.
                    Map<String, Object> receipt = documents.verifyApplied(id,
                            args.has("difference") ? text(args, "difference") : null,
                            crop(args.path("crop")),
                            args.has("maxEdge") ? args.path("maxEdge").asInt() : 1024);
                    yield new ToolResult("Image grading applied-version verification package",
                            Map.of("imageGradeSnapshot", receipt),
                            output(Map.of("verificationId", receipt.get("verificationId"),
                                    "documentVersion", receipt.get("documentVersion"),
                                    "target", receipt.get("target"),
                                    "nextAction", receipt.get("nextAction"),
                                    "checks", receipt.get("checks"),
                                    "components", receipt.get("components"))), List.of());
                }
                // This branch passes no project id to the service.
                case "listPresets" -> ToolResult.success("Image grading professional presets",
                        output(documents.presets()));
                case "referenceInitial" -> ToolResult.success("Image grading reference technical initializer",
                        output(documents.referenceInitial(id, text(args, "referenceHash"))));
                case "analyzeReference" -> ToolResult.success("Image grading deterministic reference style archive",
                        output(documents.analyzeReference(id, text(args, "referenceHash"),
                                crop(args.path("crop")),
                                args.has("maskHash") ? text(args, "maskHash") : null)));
                // `crop`/`maskHash` select on the reference side and `sourceCrop`/`sourceMaskHash`
                // on the current or candidate side. `strength` defaults to 0.65.
                case "matchReference" -> ToolResult.success("Image grading bounded reference candidate plans",
                        output(documents.matchReference(id, text(args, "referenceHash"),
                                args.has("strength") ? args.path("strength").asDouble() : 0.65,
                                crop(args.path("crop")),
                                args.has("maskHash") ? text(args, "maskHash") : null,
                                crop(args.path("sourceCrop")),
                                args.has("sourceMaskHash") ? text(args, "sourceMaskHash") : null)));
                case "compareReference" -> ToolResult.success("Image grading reference technical comparison",
                        output(documents.compareReference(id, text(args, "referenceHash"),
                                args.has("candidateId") ? text(args, "candidateId") : null,
                                crop(args.path("crop")),
                                args.has("maskHash") ? text(args, "maskHash") : null,
                                crop(args.path("sourceCrop")),
                                args.has("sourceMaskHash") ? text(args, "sourceMaskHash") : null)));
                case "planColorize" -> {
                    // Optional selectors become null when absent. The three targets are read with
                    // `asDouble`, so a missing one arrives as 0.0.
                    Map<String, Object> plan = documents.planColorize(id,
                            args.has("candidateId") ? text(args, "candidateId") : null,
                            args.has("maskId") ? text(args, "maskId") : null,
                            args.has("maskHash") ? text(args, "maskHash") : null,
                            args.has("luminanceMinimum") ? args.path("luminanceMinimum").asDouble() : null,
                            args.has("luminanceMaximum") ? args.path("luminanceMaximum").asDouble() : null,
                            args.has("feather") ? args.path("feather").asDouble() : null,
                            args.path("targetHue").asDouble(),
                            args.path("targetChroma").asDouble(),
                            args.path("targetLightness").asDouble(),
                            crop(args.path("sourceCrop")));
                    yield ToolResult.success("Image grading deterministic neutral/chromatic colorize plan",
                            output(plan));
                }
                // One candidate round is charged for the whole bounded run of up to `maxRounds`
                // iterations (default 3). The round is returned when the service throws or
                // produces no candidates.
                case "colorize" -> {
                    // The reservation happens before the service call. When the budget is
                    // exhausted, the error includes the run's current budget.
                    if (run != null && !run.reserveImageGradeCandidateRound()) {
                        yield ToolResult.error("IMAGE_GRADE_CANDIDATE_LIMIT: "
                                + output(run.imageGradeBudget())
                                + "; keep verified candidates and continue in the next turn.");
                    }
                    Map<String, Object> colorized;
                    try {
                        colorized = documents.colorize(id, version,
                                args.has("candidateId") ? text(args, "candidateId") : null,
                                args.has("maskId") ? text(args, "maskId") : null,
                                args.has("maskHash") ? text(args, "maskHash") : null,
                                args.has("luminanceMinimum") ? args.path("luminanceMinimum").asDouble() : null,
                                args.has("luminanceMaximum") ? args.path("luminanceMaximum").asDouble() : null,
                                args.has("feather") ? args.path("feather").asDouble() : null,
                                args.path("targetHue").asDouble(),
                                args.path("targetChroma").asDouble(),
                                args.path("targetLightness").asDouble(),
                                crop(args.path("sourceCrop")),
                                args.has("maxRounds") ? args.path("maxRounds").asInt() : 3,
                                args.path("goalId").isTextual() ? args.path("goalId").asText() : null, "agent-run");
                    } catch (Exception failure) {
                        // The round is released before rethrowing, so the outer catch still builds
                        // the error result and a failed call costs nothing.
                        if (run != null) run.releaseImageGradeCandidateRound();
                        throw failure;
                    }
                    // A result with an empty `candidates` list gives the round back, so only calls
                    // that actually created candidates are charged.
                    if (run != null && ImageGradeDocumentService.entries(colorized, "candidates").isEmpty()) {
                        run.releaseImageGradeCandidateRound();
                    }
                    // The service's `snapshot` entry becomes the structured image receipt. The
                    // model text comes from `candidateOutput`, which drops per-candidate renders.
                    Map<String, Object> receipt = ImageGradeDocumentService.map(colorized.get("snapshot"));
                    yield new ToolResult("Image grading bounded colorize execution; inspect best measured candidate",
                            Map.of("imageGradeSnapshot", receipt),
                            output(candidateOutput(colorized, run)), List.of());
                }
                case "triage" -> ToolResult.success("Image grading technical-risk review; no aesthetic or reachability verdict",
                        output(documents.triage(id, args.has("candidateId") ? text(args, "candidateId") : null,
                                intent(args), crop(args.path("sourceCrop")),
                                args.has("sourceMaskHash") ? text(args, "sourceMaskHash") : null)));
                // Unlike `calibrate`, this call charges no round and needs no version.
                // `referenceHash` is optional here.
                case "planCalibration" -> ToolResult.success("Image grading deterministic calibration plan; render before accepting",
                        output(documents.planCalibration(id,
                                args.has("referenceHash") ? text(args, "referenceHash") : null,
                                args.has("candidateId") ? text(args, "candidateId") : null,
                                intent(args),
                                args.has("strength") ? args.path("strength").asDouble() : 0.65,
                                crop(args.path("crop")),
                                args.has("maskHash") ? text(args, "maskHash") : null,
                                crop(args.path("sourceCrop")),
                                args.has("sourceMaskHash") ? text(args, "sourceMaskHash") : null)));
                case "calibrate" -> {
                    // A round is reserved before calibrating and given back only if the service
                    // throws.
                    if (run != null && !run.reserveImageGradeCandidateRound()) {
                        yield ToolResult.error("IMAGE_GRADE_CANDIDATE_LIMIT: "
                                + output(run.imageGradeBudget())
                                + "; keep verified candidates and continue in the next turn.");
                    }
                    Map<String, Object> calibrated;
                    try {
                        calibrated = documents.calibrate(id, version,
                                args.has("referenceHash") ? text(args, "referenceHash") : null,
                            intent(args),
                            args.has("strength") ? args.path("strength").asDouble() : 0.65,
                            crop(args.path("crop")),
                            args.has("maskHash") ? text(args, "maskHash") : null,
                            crop(args.path("sourceCrop")),
                            args.has("sourceMaskHash") ? text(args, "sourceMaskHash") : null,
                            args.has("maxRounds") ? args.path("maxRounds").asInt() : 3);
                    } catch (Exception failure) {
                        if (run != null) run.releaseImageGradeCandidateRound();
                        throw failure;
                    }
                    Map<String, Object> receipt = ImageGradeDocumentService.map(calibrated.get("snapshot"));
                    yield new ToolResult("Image grading closed-loop candidates; best measured result only",
                            Map.of("imageGradeSnapshot", receipt),
                            output(candidateOutput(calibrated, run)), List.of());
                }
                case "deriveLut" -> ToolResult.success("Image grading derived LUT audit and import result",
                    output(documents.deriveReferenceLut(id,
                        version, text(args, "referenceHash"),
                        args.has("strength") ? args.path("strength").asDouble() : 0.65,
                        !args.has("skinPreserve") || args.path("skinPreserve").asBoolean(),
                        crop(args.path("crop")),
                        args.has("maskHash") ? text(args, "maskHash") : null,
                        crop(args.path("sourceCrop")),
                        args.has("sourceMaskHash") ? text(args, "sourceMaskHash") : null)));
                case "proposeRegions" -> {
                    // This check also catches `regions` given as an object or scalar, which
                    // `convertValue` would otherwise misread.
                    if (!args.path("regions").isArray()) {
                        yield ToolResult.error("IMAGE_GRADE_INVALID_ARGS: regions required");
                    }
                    List<Map<String, Object>> regions = MAPPER.convertValue(args.path("regions"),
                            new TypeReference<List<Map<String, Object>>>() {});
                    // The call returns the whole project. The new proposals are read back from its
                    // `regionProposals` list.
                    Map<String, Object> proposed = documents.proposeRegions(id, version, regions);
                    yield ToolResult.success("Visual region proposals pending user confirmation; canonical unchanged",
                            output(Map.of("project", proposed,
                                    "proposals", ImageGradeDocumentService.entries(
                                            ImageGradeDocumentService.document(proposed), "regionProposals"),
                                    "verification", "pending", "canonicalUnchanged", true)));
                }
                case "proposeRasterMask" -> {
                    // `label` is required. `positiveSeeds` is required too, because a missing
                    // array fails `points()` with `raster_seed_budget`. Tuning values left absent
                    // are passed as null.
                    ImageGradeDocumentService.RasterProposalRequest request =
                            new ImageGradeDocumentService.RasterProposalRequest(version,
                                    args.has("candidateId") ? text(args, "candidateId") : null,
                                    text(args, "label"), crop(args.path("crop")),
                                    points(args.path("positiveSeeds")),
                                    args.has("negativeSeeds") ? points(args.path("negativeSeeds")) : List.of(),
                                    args.has("tolerance") ? args.path("tolerance").asDouble() : null,
                                    args.has("localTolerance") ? args.path("localTolerance").asDouble() : null,
                                    args.has("feather") ? args.path("feather").asDouble() : null,
                                    args.has("maxEdge") ? args.path("maxEdge").asInt() : null);
                    Map<String, Object> proposed = documents.proposeRasterMask(id, request);
                    yield ToolResult.success("Deterministic raster proposal pending user confirmation; canonical unchanged",
                            output(Map.of("project", proposed,
                                    "proposals", ImageGradeDocumentService.entries(
                                    ImageGradeDocumentService.document(proposed), "regionProposals"),
                                    "verification", "pending", "semanticSegmentation", false,
                                    "canonicalUnchanged", true)));
                }
                // The graph is validated by `graph()`. The preview is wrapped as a one-image
                // receipt with id `preview:<hash>` and target `preview`, so it travels the same
                // structured path as snapshots.
                case "previewGraph" -> {
                    Map<String, Object> preview = documents.previewGraph(id, graph(args.path("editGraph")),
                            args.has("maxEdge") ? args.path("maxEdge").asInt() : 2048);
                    Map<String, Object> image = new LinkedHashMap<>(preview);
                    image.put("imageId", "preview:" + preview.get("hash"));
                    image.put("target", "preview");
                    Map<String, Object> receipt = Map.of(
                            "available", true,
                            "documentVersion", preview.getOrDefault("baseDocumentVersion", -1),
                            "images", List.of(image));
                    yield new ToolResult("Image grading graph preview", Map.of(
                            "imageGradeSnapshot", receipt),
                            output(preview), List.of());
                }
                case "createCandidates" -> {
                    if (!args.path("candidates").isArray()) {
                        yield ToolResult.error("IMAGE_GRADE_INVALID_ARGS: candidates required");
                    }
                    // All requests are parsed before any budget is reserved, so a malformed
                    // candidate (for example a blank `name`) fails without touching the round
                    // count.
                    List<ImageGradeDocumentService.CandidateRequest> requests = new java.util.ArrayList<>();
                    for (JsonNode candidate : args.path("candidates")) {
                        // `name` and `reason` must be non-blank text. `adjustments`/`editGraph`
                        // pass as raw maps or null, and `stage` defaults to `global`. Parent and
                        // goal ids are used only when they are text, `diagnostic` defaults to
                        // false, and the origin tag is `agent-run`.
                        requests.add(new ImageGradeDocumentService.CandidateRequest(text(candidate, "name"),
                                text(candidate, "reason"),
                                candidate.has("adjustments") ? MAPPER.convertValue(candidate.path("adjustments"), Map.class)
                                        : null,
                                candidate.has("editGraph") ? MAPPER.convertValue(candidate.path("editGraph"), Map.class)
                                        : null,
                                candidate.path("stage").asText("global"),
                                candidate.path("parentCandidateId").isTextual()
                                        ? candidate.path("parentCandidateId").asText() : null,
                                candidate.path("goalId").isTextual() ? candidate.path("goalId").asText() : null,
                                candidate.path("diagnostic").asBoolean(false),
                                "agent-run"));
                    }
                    // The reservation comes after parsing and before rendering, and the message
                    // tells the model how to end the turn when it is out of rounds.
                    if (run != null && !run.reserveImageGradeCandidateRound()) {
                        yield ToolResult.error("IMAGE_GRADE_CANDIDATE_LIMIT: "
                                + output(run.imageGradeBudget())
                                + "; keep verified candidates, complete as rejected if none pass, and continue in the next turn.");
                    }
                    Map<String, Object> created;
                    try {
                        created = documents.createCandidates(id, version, requests);
                    } catch (Exception failure) {
                        if (run != null) run.releaseImageGradeCandidateRound();
                        throw failure;
                    }
                    // When every request was skipped as a duplicate render, the round is returned.
                    // This matches `failedRequestsConsumeRound` = false in `read`.
                    if (run != null && ImageGradeDocumentService.entries(created, "candidates").isEmpty()) {
                        run.releaseImageGradeCandidateRound();
                    }
                    Map<String, Object> receipt = ImageGradeDocumentService.map(created.get("snapshot"));
                    yield new ToolResult("Image grading candidates created", Map.of(
                            "imageGradeSnapshot", receipt),
                            output(candidateOutput(created, run)), List.of());
                }
                case "upgradeCandidates" -> {
                    JsonNode ids = args.path("candidateIds");
                    // The schema's 1..4 rule is repeated here because `execute` does not depend on
                    // the schema having been applied.
                    if (!ids.isArray() || ids.isEmpty() || ids.size() > 4) {
                        yield ToolResult.error("IMAGE_GRADE_INVALID_ARGS: candidateIds must contain 1..4 unique IDs");
                    }
                    List<String> candidateIds = new java.util.ArrayList<>();
                    for (JsonNode candidateId : ids) {
                        // Example: `["a","a"]` is rejected at the second entry, as are a non-text
                        // entry, a blank one or one over 128 characters.
                        if (!candidateId.isTextual() || candidateId.asText().isBlank()
                                || candidateId.asText().length() > 128
                                || candidateIds.contains(candidateId.asText())) {
                            yield ToolResult.error("IMAGE_GRADE_INVALID_ARGS: candidateIds must contain 1..4 unique IDs");
                        }
                        candidateIds.add(candidateId.asText());
                    }
                    // Upgrades draw on the same candidate-round budget as `createCandidates`.
                    if (run != null && !run.reserveImageGradeCandidateRound()) {
                        yield ToolResult.error("IMAGE_GRADE_CANDIDATE_LIMIT: "
                                + output(run.imageGradeBudget())
                                + "; keep existing candidates and continue in the next turn.");
                    }
                    Map<String, Object> upgraded;
                    // On failure the round is released. A successful upgrade keeps its round.
                    try {
                        upgraded = documents.upgradeCandidates(id, version, candidateIds);
                    } catch (Exception failure) {
                        if (run != null) run.releaseImageGradeCandidateRound();
                        throw failure;
                    }
                    Map<String, Object> receipt = ImageGradeDocumentService.map(upgraded.get("snapshot"));
                    yield new ToolResult("Image grading candidates re-rendered; inspect before applying the new ID",
                            Map.of("imageGradeSnapshot", receipt),
                            output(candidateOutput(upgraded, run)), List.of());
                }
                // The target resolves the candidate's graph for the no-op check. The operation
                // performs the version-checked apply, given the expected `lastExport` receipt.
                case "applyCandidate" -> write(run, context, action, id, args,
                        current -> documents.candidateTarget(current, text(args, "candidateId")),
                        expectedExport -> documents.applyCandidate(id, version,
                                text(args, "candidateId"), expectedExport));
                case "applyAdjustments" -> {
                    // The no-op check compares the canonical graph with only its global
                    // adjustments replaced, because that is the graph `applyAdjustments` would
                    // produce.
                    ImageGradeAdjustments adjustments = ImageGradeAdjustments.from(
                            MAPPER.convertValue(args.path("adjustments"), Map.class));
                    yield write(run, context, action, id, args,
                            current -> ImageGradeDocumentService.canonicalGraph(current)
                                    .withGlobalAdjustments(adjustments),
                            expectedExport -> documents.applyAdjustments(id, version, adjustments,
                                    "agent", expectedExport));
                }
                case "applyGraph" -> {
                    // The graph is parsed once, so the no-op check and the write use the same
                    // object.
                    ImageGradeEditGraph graph = graph(args.path("editGraph"));
                    yield write(run, context, action, id, args,
                            current -> graph,
                            expectedExport -> documents.applyGraph(id, version, graph,
                                    "agent", expectedExport));
                }
                // The target resolves the stored version's graph, so restoring a version that
                // already renders like the canonical is refused as unchanged.
                case "restoreVersion" -> write(run, context, action, id, args,
                        current -> ImageGradeDocumentService.versionTarget(current, text(args, "versionId")),
                        expectedExport -> documents.restoreVersion(id, version,
                                text(args, "versionId"), expectedExport));
                // Uses the same guard sequence as `write`, without the no-op check and with an
                // extra rule that the run must have verified this exact version. The order is
                // external change, fresh observation, empty document, verification, approval,
                // re-observation, budget, then export.
                case "export" -> {
                // This first check uses only what earlier calls already recorded on the run.
                if (run != null && run.imageGradeExternallyChanged()) {
                    yield ToolResult.error("IMAGE_GRADE_EXTERNAL_CHANGE: preserve the external edit; read and complete as rejected, then continue next turn");
                }
                Map<String, Object> project = documents.get(id);
                // Refresh the observation, since the document may have changed since the run's
                // last call.
                if (run != null) observeDocument(id, project, run);
                if (run != null && run.imageGradeExternallyChanged()) {
                    yield ToolResult.error("IMAGE_GRADE_EXTERNAL_CHANGE: preserve the external edit and complete as rejected; continue next turn");
                }
                if (emptyDocument(project)) {
                    yield ToolResult.error("IMAGE_GRADE_ORIGINAL_MISSING: import an original before exporting; complete this empty turn as unchanged or rejected");
                }
                // The run's verified version must equal the expected version. Example: verified at
                // 6 while exporting 7 is refused, and a null run skips this rule.
                if (run != null && run.imageGradeVerifiedDocumentVersion() != version) {
                    yield ToolResult.error("IMAGE_GRADE_EXPORT_UNVERIFIED: original/current full-frame images of this version must be directly visible first; request snapshot and inspect the next step before export");
                }
                // Approval is requested only after every cheap check has passed.
                if (!approve(context, action, id, version, args)) {
                    yield ToolResult.error("IMAGE_GRADE_NOT_APPROVED");
                }
                // Observed again because the document or its export may have changed while
                // approval was pending.
                if (run != null) observeDocument(id, documents.get(id), run);
                if (run != null && run.imageGradeExternallyChanged()) {
                    yield ToolResult.error("IMAGE_GRADE_EXTERNAL_CHANGE: preserve the change made during approval and complete as rejected");
                }
                // The export budget is reserved only once approval is granted. The reservation is
                // released below if the export throws.
                if (run != null && !run.reserveImageGradeExport()) {
                    yield ToolResult.error("IMAGE_GRADE_EXPORT_LIMIT: "
                            + output(run.imageGradeBudget()) + "; continue in the next turn.");
                }
                Map<String, Object> exported;
                try {
                    // The expected `lastExport` is the run's recorded expectation, or, without a
                    // run, the document's `lastExport` as read before approval.
                    exported = documents.export(id, version, text(args, "format"),
                            args.path("quality").asDouble(), "agent",
                            run == null ? ImageGradeDocumentService.map(ImageGradeDocumentService
                                    .document(project).get("lastExport")) : run.imageGradeExpectedExportReceipt());
                } catch (Exception failure) {
                    if (run != null) run.releaseImageGradeExport();
                    throw failure;
                }
                if (run != null) {
                    // The new export receipt is recorded first. `observeExport` then compares both
                    // the stored `lastExport` and the export artifact, and a mismatch after
                    // recording yields an error.
                    Map<String, Object> exportReceipt = ImageGradeDocumentService.map(
                            ImageGradeDocumentService.document(exported).get("lastExport"));
                    run.recordImageGradeExport(exportReceipt);
                    observeExport(id, exported, run);
                    if (run.imageGradeExternallyChanged()) {
                        yield ToolResult.error("IMAGE_GRADE_EXTERNAL_CHANGE: export identity or file no longer matches; preserve the document and complete as rejected");
                    }
                }
                // The model receives the new `lastExport`, the canonical, the resulting version
                // and the remaining budget.
                yield ToolResult.success("Image grading export created", output(Map.of(
                        "lastExport", ImageGradeDocumentService.document(exported).get("lastExport"),
                        "canonical", canonical(exported),
                        "documentVersion", ImageGradeDocumentService.version(exported),
                        "runBudget", runBudget(run))));
                }
                // Takes the version already parsed by `version()`, so a missing `expectedVersion`
                // fails before `complete` runs.
                case "complete" -> complete(id, version, args, run);
                // Every entry in `ACTIONS` has a case above, so this branch is reached only if the
                // set gains an action without a case.
                default -> ToolResult.error("IMAGE_GRADE_INVALID_ARGS");
            };
        } catch (AigcProjectService.VersionConflictException exception) {
            return ToolResult.error("revision_conflict: " + exception.getMessage());
        } catch (Exception exception) {
            return ToolResult.error("IMAGE_GRADE_" + action + "_FAILED: " + exception.getMessage());
        }
    }

    /**
     * Shared path for canonical writes. `target` describes the graph the write would produce and
     * is used only for the no-op check, while `operation` performs it. Nothing is charged or asked
     * of the user until the version, empty-document and no-op checks have all passed.
     */
    private ToolResult write(CopilotRunHandle run, ToolContext context, String action, String id,
                             JsonNode args, Target target, Operation operation) throws Exception {
        // The version is parsed again from the arguments, so this method holds the same
        // `version()` rules however it is reached.
        long version = version(args);
        if (run != null && run.imageGradeExternallyChanged()) {
            return ToolResult.error("IMAGE_GRADE_EXTERNAL_CHANGE: preserve the external edit; read and complete as rejected, then continue next turn");
        }
        // The version is read before `observeDocument`, so the compare-and-set below uses the same
        // snapshot that was observed.
        Map<String, Object> project = documents.get(id);
        long actual = ImageGradeDocumentService.version(project);
        if (run != null) observeDocument(id, project, run);
        if (run != null && run.imageGradeExternallyChanged()) {
            return ToolResult.error("IMAGE_GRADE_EXTERNAL_CHANGE: preserve the external edit and complete as rejected; continue next turn");
        }
        // Compare-and-set: a stale `expectedVersion` throws `VersionConflictException`, which
        // `execute` reports as `revision_conflict`.
        if (actual != version) {
            throw new AigcProjectService.VersionConflictException(actual, version);
        }
        if (emptyDocument(project)) {
            return ToolResult.error("IMAGE_GRADE_ORIGINAL_MISSING: import an original before editing; complete this empty turn as unchanged or rejected");
        }
        // The comparison is by rendered effect, not by structure. Renaming operations or
        // re-applying the current canonical returns here without approval, budget or a new
        // version.
        if (target.resolve(project).sameEffect(
                ImageGradeDocumentService.canonicalGraph(project))) {
            return ToolResult.error("IMAGE_GRADE_WRITE_UNCHANGED: this " + action
                    + " renders the same as the current canonical at documentVersion " + version
                    + "; nothing was written or charged. Renaming or re-applying is not a change: "
                    + "to deliver the current grade, inspect original/current and export it; "
                    + "if no change is needed, complete as unchanged.");
        }
        // The approval key covers the project, the version and a hash of the exact arguments, so
        // each distinct request needs its own approval.
        if (!approve(context, action, id, version, args)) {
            return ToolResult.error("IMAGE_GRADE_NOT_APPROVED");
        }
        // Re-observed because the user may have edited the document while the approval prompt was
        // open.
        if (run != null) observeDocument(id, documents.get(id), run);
        if (run != null && run.imageGradeExternallyChanged()) {
            return ToolResult.error("IMAGE_GRADE_EXTERNAL_CHANGE: preserve the change made during approval and complete as rejected");
        }
        // Only a request that is approved and actually changes the canonical consumes a write from
        // the budget.
        if (run != null && !run.reserveImageGradeCanonicalWrite()) {
            return ToolResult.error("IMAGE_GRADE_WRITE_LIMIT: "
                    + output(run.imageGradeBudget()) + "; continue in the next turn.");
        }
        Map<String, Object> updated;
        try {
            // Passes the `lastExport` receipt the write expects to find, either the run's
            // expectation or the document's current one. On failure the reserved write is released
            // before the exception propagates.
            updated = operation.run(run == null ? ImageGradeDocumentService.map(ImageGradeDocumentService
                    .document(project).get("lastExport")) : run.imageGradeExpectedExportReceipt());
        } catch (Exception failure) {
            if (run != null) run.releaseImageGradeCanonicalWrite();
            throw failure;
        }
        Map<String, Object> canonical = canonical(updated);
        long updatedVersion = ImageGradeDocumentService.version(updated);
        // The new canonical `versionId` and document version are recorded on the run.
        if (run != null) run.recordImageGradeWrite(
                (String) canonical.get("versionId"), updatedVersion);
        // A `LinkedHashMap` is used because `versionId` or `graphChange` may be null, which
        // `Map.of` would reject.
        Map<String, Object> applied = new LinkedHashMap<>();
        applied.put("documentVersion", updatedVersion);
        applied.put("versionId", canonical.get("versionId"));
        applied.put("graphChange", canonical.get("graphChange"));
        return ToolResult.success("Image grading document updated", output(Map.of(
                "applied", applied,
                "canonical", canonical, "documentVersion", updatedVersion,
                "runBudget", runBudget(run))));
    }

    /**
     * Builds the `read` payload: the stored grading document, the service capabilities, the run
     * budget and a fixed `candidateSearch` guide. Only the applicable and upgradable candidate id
     * lists come from the service. The outer `Map.of` rejects nulls, so the project must carry
     * `title` and `documentVersion`.
     */
    private Map<String, Object> read(String id, CopilotRunHandle run) throws Exception {
        Map<String, Object> project = documents.get(id);
        Map<String, Object> budget = runBudget(run);
        Map<String, Object> search = new LinkedHashMap<>();
        // Matches the four-candidate cap per `createCandidates` call.
        search.put("maxPerRound", 4);
        search.put("source", "The parentCandidateId's graph, or the current canonical when no parent is given.");
        search.put("stageRule", "A candidate may change only operations of its own stage phase; copy every other source operation unchanged.");
        // Stages are ordered global, local, finish. A child may use its parent's stage or a later
        // one, so a `local` parent allows `local` or `finish` children only.
        search.put("allowedChildStages", Map.of("global", List.of("global", "local", "finish"),
                "local", List.of("local", "finish"), "finish", List.of("finish")));
        search.put("applicableCandidateIds", documents.applicableCandidateIds(project));
        search.put("upgradableCandidateIds", documents.upgradableCandidateIds(project));
        search.put("upgrade", "Use upgradeCandidates for outdated renders or missing source stamps; "
                + "it creates new IDs on the current engine without changing the canonical. Inspect "
                + "the new pixels before applying. Known different working generations cannot be upgraded.");
        search.put("applicableUntil", "The original is replaced or the render contract changes; new document versions do not make candidates stale.");
        search.put("notCreated", "Candidates that render like their source, the canonical or another candidate in the call are skipped; a call that creates none fails and consumes no round.");
        search.put("failedRequestsConsumeRound", false);
        search.put("continuation", "Keep existing candidates and start the next turn with a fresh run budget.");
        return Map.of("projectId", id, "title", project.get("title"),
                "documentVersion", project.get("documentVersion"),
                "imageGrade", ImageGradeDocumentService.document(project),
                "capabilities", documents.capabilities(),
                "runBudget", budget,
                "runBudgetScope", "Counts only this run's tool calls. versions and lastExport also hold the user's and earlier turns' work; lastExport.source records who exported.",
                "candidateSearch", search);
    }

    /**
     * Ends the turn. `delivered` needs a verified export of exactly this version made in this run.
     * `unchanged` needs the effect graph to still equal the starting baseline. `rejected` rolls
     * back to the baseline unless an external edit must be preserved. The stored receipt is what
     * `isCompletionCurrent` later re-checks.
     */
    private ToolResult complete(String id, long version, JsonNode args, CopilotRunHandle run) throws Exception {
        // Completion state lives only on the run handle, so completing without one is refused.
        if (run == null) {
            return ToolResult.error("IMAGE_GRADE_COMPLETION_CONTEXT_MISSING");
        }
        String status = text(args, "status");
        String reason = text(args, "reason");
        // `text()` has already rejected blank values. The 2048-character limit matches the schema.
        if (!Set.of("delivered", "rejected", "unchanged").contains(status) || reason.length() > 2048) {
            return ToolResult.error("IMAGE_GRADE_COMPLETION_INVALID");
        }
        Map<String, Object> project = documents.get(id);
        // A stale version returns an error instead of throwing, with guidance to read again.
        if (ImageGradeDocumentService.version(project) != version) {
            return ToolResult.error("revision_conflict: read the current document before completing");
        }
        // Both flags are taken after a fresh observation. `atBaseline` compares effect
        // fingerprints, so a graph that renders like the starting one counts as unchanged.
        observeDocument(id, project, run);
        boolean external = run.imageGradeExternallyChanged();
        boolean atBaseline = atBaseline(project, run);
        // Once an outside change is flagged, `rejected` is the only status accepted.
        if (external && !"rejected".equals(status)) {
            return ToolResult.error("IMAGE_GRADE_EXTERNAL_CHANGE: preserve the external edit and complete as rejected; continue next turn");
        }
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("status", status);
        receipt.put("reason", reason);
        // Every delivery condition must hold. Example: exporting at version 7 and then writing
        // again to version 8 fails, because the canonical `versionId` and the expected version no
        // longer match the export receipt.
        if ("delivered".equals(status)) {
            Map<String, Object> exported = run.imageGradeExportReceipt();
            String currentId = (String) canonical(project).get("versionId");
            if (emptyDocument(project) || currentId == null
                    || !currentId.equals(exported.get("versionId"))
                    || run.imageGradeVerifiedDocumentVersion() != version
                    || !(exported.get("exportId") instanceof String exportId)
                    || exportId.isBlank()
                    || !(exported.get("documentVersion") instanceof Number exportedVersion)
                    || exportedVersion.longValue() != version) {
                return ToolResult.error("IMAGE_GRADE_DELIVERY_INCOMPLETE: inspect original/current at full frame at this version, then export this exact version in this run before completing; if nothing passed, complete as rejected");
            }
            receipt.put("export", exported);
            // Records whether the delivered grade differs in effect from the run's starting graph.
            receipt.put("changedInRun", !atBaseline);
        } else if (!external && !atBaseline) {
            if ("unchanged".equals(status)) {
                return ToolResult.error("IMAGE_GRADE_UNCHANGED_MISMATCH: this run changed the grade; complete as delivered after verifying and exporting it, or as rejected to restore the starting version");
            }
            String restored = run.imageGradeBaselineVersionId();
            Object reverted = canonical(project).get("versionId");
            // The rollback restores the baseline `versionId` under a compare-and-set on the
            // current version, then continues with the returned project and its new version.
            project = documents.rollback(id, version, restored,
                    run.imageGradeExpectedExportReceipt());
            version = ImageGradeDocumentService.version(project);
            run.recordImageGradeRollback(version);
            receipt.put("rollback", Map.of("restoredVersionId", restored,
                    "revertedVersionId", reverted));
        }
        Map<String, Object> current = canonical(project);
        receipt.put("documentVersion", version);
        // The receipt stores the structural fingerprint, which is stricter than the effect
        // fingerprint used for the baseline, so later changes that render the same still
        // invalidate it.
        receipt.put("graphHash", graphHash(project, false));
        if (current.get("versionId") != null) {
            receipt.put("versionId", current.get("versionId"));
        }
        // Non-delivered outcomes tell the model that the next turn may continue from `read` with a
        // fresh budget, and list the candidates that are still applicable.
        if (!"delivered".equals(status)) {
            receipt.put("preservedExternalEdit", external);
            receipt.put("continuation", Map.of("allowed", true, "nextTurnResetsBudget", true,
                    "action", "read", "candidateIds", documents.applicableCandidateIds(project)));
        }
        // The receipt is stored on the run and returned both as structured `imageGradeCompletion`
        // data and as model text.
        run.completeImageGrade(receipt);
        return new ToolResult("Image grading turn completed", Map.of(
                "imageGradeCompletion", receipt), output(receipt), List.of());
    }

    /**
     * Checks that a recorded completion still describes the document, and marks an external change
     * on any mismatch. It is called at the start of each later tool call in the same run and is
     * public for other callers.
     */
    public boolean isCompletionCurrent(String id, CopilotRunHandle run) throws Exception {
        Map<String, Object> receipt = run.imageGradeCompletion();
        // With no completion recorded, there is nothing to check and nothing is marked.
        if (receipt.isEmpty()) return false;
        Map<String, Object> project = documents.get(id);
        observeDocument(id, project, run);
        // If the run no longer holds a completion after observing, the result is false without
        // marking a change. The comparisons below still use the receipt captured before
        // observation.
        if (run.imageGradeCompletion().isEmpty()) return false;
        // Every status requires the same document version, the same canonical `versionId` and the
        // same structural graph hash as when completing.
        boolean matches = receipt.get("documentVersion") instanceof Number version
                && (version.longValue() == ImageGradeDocumentService.version(project)
                && java.util.Objects.equals(receipt.get("versionId"), canonical(project).get("versionId"))
                && graphHash(project, false).equals(receipt.get("graphHash")));
        if ("delivered".equals(receipt.get("status"))) {
            // A delivery also requires that no external change is flagged and the document is not
            // empty. The run's export receipt must equal the completion's copy and the document's
            // `lastExport`, and the service must confirm the exported artifact still matches.
            Map<String, Object> exported = run.imageGradeExportReceipt();
            matches &= !run.imageGradeExternallyChanged()
                    && !emptyDocument(project)
                    && !exported.isEmpty()
                    && sameExportReceipt(receipt.get("export"), exported)
                    && sameExportReceipt(exported,
                    ImageGradeDocumentService.document(project).get("lastExport"))
                    && documents.exportArtifactMatches(id, exported);
        } else if ("unchanged".equals(receipt.get("status"))) {
            // An unchanged turn must still be free of external change and at the baseline effect.
            matches &= !run.imageGradeExternallyChanged() && atBaseline(project, run);
        } else {
            // A rejected turn holds if an external edit was preserved or the document is back at
            // the baseline. Any other status string fails here.
            matches &= "rejected".equals(receipt.get("status"))
                    && (run.imageGradeExternallyChanged() || atBaseline(project, run));
        }
        if (!matches) run.markImageGradeExternalChange();
        return matches;
    }

    /**
     * Compares by effect fingerprint, so two graphs that differ only structurally but render alike
     * count as the baseline.
     */
    private static boolean atBaseline(Map<String, Object> project, CopilotRunHandle run) {
        return graphHash(project, true).equals(run.imageGradeBaselineHash());
    }

    /**
     * A document is empty only when both the original and the canonical are null. If either one is
     * present, the document is not empty.
     */
    private static boolean emptyDocument(Map<String, Object> project) {
        Map<String, Object> document = ImageGradeDocumentService.document(project);
        return document.get("original") == null && document.get("canonical") == null;
    }

    /**
     * `effect` chooses between the render-equivalence fingerprint and the structural one. An empty
     * document gives the sentinel in both modes, so empty-versus-empty compares equal.
     */
    private static String graphHash(Map<String, Object> project, boolean effect) {
        if (emptyDocument(project)) return EMPTY_GRAPH_HASH;
        ImageGradeEditGraph graph = ImageGradeDocumentService.canonicalGraph(project);
        return effect ? graph.effectFingerprint() : graph.fingerprint();
    }

    /**
     * Reports the document's effect hash, canonical `versionId`, version and `lastExport` to the
     * run, then flags a mismatch in emptiness and checks the export state.
     */
    private void observeDocument(String id, Map<String, Object> project,
                                 CopilotRunHandle run) throws Exception {
        long version = ImageGradeDocumentService.version(project);
        run.bindImageGradeBaseline(graphHash(project, true),
                (String) canonical(project).get("versionId"), version);
        run.observeImageGradeDocumentVersion(version);
        run.bindImageGradeExportBaseline(ImageGradeDocumentService.map(
                ImageGradeDocumentService.document(project).get("lastExport")));
        // Example: a run whose baseline was the empty sentinel now sees an original, or the
        // reverse, and is marked as externally changed.
        if (!run.imageGradeExternallyChanged()
                && EMPTY_GRAPH_HASH.equals(run.imageGradeBaselineHash()) != emptyDocument(project)) {
            run.markImageGradeExternalChange();
        }
        // This check runs after the baselines are bound, so the expected receipt it compares
        // against is already set for this run.
        observeExport(id, project, run);
    }

    /**
     * Two checks, each skipped once an external change is already flagged. First, the document's
     * `lastExport` must equal the run's expected receipt. Second, an export made by this run must
     * still match its stored artifact.
     */
    private void observeExport(String id, Map<String, Object> project, CopilotRunHandle run) throws Exception {
        Map<String, Object> exported = run.imageGradeExportReceipt();
        Map<String, Object> expected = run.imageGradeExpectedExportReceipt();
        if (!run.imageGradeExternallyChanged() && expected != null && !sameExportReceipt(
                expected, ImageGradeDocumentService.map(
                        ImageGradeDocumentService.document(project).get("lastExport")))) {
            run.markImageGradeExternalChange();
        }
        if (!run.imageGradeExternallyChanged() && !exported.isEmpty()
                && !documents.exportArtifactMatches(id, exported)) {
            run.markImageGradeExternalChange();
        }
    }

    /**
     * Both sides go to bytes and back to trees, so maps and JSON nodes compare by JSON value.
     * Re-parsing also evens out number types. For example, an `Integer` 7 and a `Long` 7 both come
     * back as the same integer node, where a direct tree conversion would keep them as different
     * node types.
     */
    private static boolean sameExportReceipt(Object recorded, Object current) throws Exception {
        return MAPPER.readTree(MAPPER.writeValueAsBytes(recorded))
                .equals(MAPPER.readTree(MAPPER.writeValueAsBytes(current)));
    }

    /**
     * Without a run, the limits shown are fixed figures for display (5 rounds, 2 writes, 1 export,
     * none used), and nothing is enforced.
     */
    private static Map<String, Object> runBudget(CopilotRunHandle run) {
        return run == null ? Map.of(
                "candidateRounds", Map.of("limit", 5, "used", 0, "remaining", 5),
                "canonicalWrites", Map.of("limit", 2, "used", 0, "remaining", 2),
                "exports", Map.of("limit", 1, "used", 0, "remaining", 1))
                : run.imageGradeBudget();
    }

    /**
     * Shapes a candidate-producing result for the model. The embedded project is removed and its
     * `documentVersion` lifted to the top level, falling back to the snapshot's version. The run
     * budget is added and each candidate's `render` field is dropped.
     */
    private static com.fasterxml.jackson.databind.node.ObjectNode candidateOutput(
            Map<String, Object> result, CopilotRunHandle run) {
        com.fasterxml.jackson.databind.node.ObjectNode projected =
                (com.fasterxml.jackson.databind.node.ObjectNode) MAPPER.valueToTree(result);
        JsonNode project = projected.remove("project");
        JsonNode version = project == null ? null : project.get("documentVersion");
        if (version == null) {
            version = projected.path("snapshot").path("documentVersion");
        }
        projected.set("documentVersion", version);
        projected.set("runBudget", MAPPER.valueToTree(runBudget(run)));
        for (JsonNode candidate : projected.path("candidates")) {
            if (candidate instanceof com.fasterxml.jackson.databind.node.ObjectNode object) {
                object.remove("render");
            }
        }
        return projected;
    }

    /**
     * All model text passes through here, so the stripping in `projectModelText` applies to every
     * response.
     */
    private static String output(Object value) throws Exception {
        JsonNode projected = MAPPER.valueToTree(value);
        projectModelText(projected);
        return MAPPER.writeValueAsString(projected);
    }

    /**
     * Walks the whole tree. At every object level it removes `histograms` and strips `editGraph`,
     * `adjustments` and `render` from each entry of a `versions` array. It recurses after
     * removing, so dropped subtrees are never visited.
     */
    private static void projectModelText(JsonNode node) {
        if (node instanceof com.fasterxml.jackson.databind.node.ObjectNode object) {
            object.remove("histograms");
            for (JsonNode version : object.path("versions")) {
                if (version instanceof com.fasterxml.jackson.databind.node.ObjectNode history) {
                    history.remove(java.util.List.of("editGraph", "adjustments", "render"));
                }
            }
        }
        if (node.isContainerNode()) {
            node.forEach(ImageGradeTool::projectModelText);
        }
    }

    private static Map<String, Object> canonical(Map<String, Object> project) {
        return ImageGradeDocumentService.map(ImageGradeDocumentService.document(project).get("canonical"));
    }

    /**
     * Accepts only an integral JSON number that fits in a `long` and is not negative. For example,
     * 3.0, "3", -1 and a missing field all throw `expectedVersion_invalid`.
     */
    private static long version(JsonNode args) {
        JsonNode node = args.path("expectedVersion");
        if (!node.isIntegralNumber() || !node.canConvertToLong() || node.asLong() < 0) {
            throw new IllegalArgumentException("expectedVersion_invalid");
        }
        return node.asLong();
    }

    /**
     * Requires non-blank text, otherwise it throws `<field>_invalid`. The value is returned as
     * given, without trimming.
     */
    private static String text(JsonNode args, String field) {
        if (!args.path(field).isTextual() || args.path(field).asText().isBlank()) {
            throw new IllegalArgumentException(field + "_invalid");
        }
        return args.path(field).asText();
    }

    /**
     * Rejects anything that is not an object. The map is handed to `ImageGradeEditGraph.from`
     * together with neutral adjustments.
     */
    private static ImageGradeEditGraph graph(JsonNode node) {
        if (node == null || !node.isObject()) {
            throw new IllegalArgumentException("edit_graph_invalid");
        }
        return ImageGradeEditGraph.from(MAPPER.convertValue(node, Map.class),
                com.mivelor.server.aigc.ImageGradeAdjustments.neutral());
    }

    /**
     * An absent or null intent yields the defaults, and a non-object one is rejected. Otherwise
     * Jackson binds the fields onto the intent class.
     */
    private static ImageGradeCalibrationIntent intent(JsonNode args) {
        if (!args.has("intent") || args.path("intent").isNull()) {
            return ImageGradeCalibrationIntent.defaults();
        }
        if (!args.path("intent").isObject()) {
            throw new IllegalArgumentException("calibration_intent_invalid");
        }
        return MAPPER.convertValue(args.path("intent"), ImageGradeCalibrationIntent.class);
    }

    /**
     * Null, a non-array or more than 8 entries throws `raster_seed_budget`. Each seed must be an
     * object with exactly two numeric fields `x` and `y`, so `{x:0.5}` or `{x:0.5,y:0.5,z:1}`
     * throws `raster_seed_invalid`.
     */
    private static List<com.mivelor.server.aigc.ImageGradeRasterMaskSynthesizer.Point> points(JsonNode node) {
        if (node == null || !node.isArray() || node.size() > 8) {
            throw new IllegalArgumentException("raster_seed_budget");
        }
        List<com.mivelor.server.aigc.ImageGradeRasterMaskSynthesizer.Point> result =
                new java.util.ArrayList<>();
        for (JsonNode point : node) {
            if (!point.isObject() || point.size() != 2
                    || !point.path("x").isNumber() || !point.path("y").isNumber()) {
                throw new IllegalArgumentException("raster_seed_invalid");
            }
            result.add(new com.mivelor.server.aigc.ImageGradeRasterMaskSynthesizer.Point(
                    point.path("x").asDouble(), point.path("y").asDouble()));
        }
        return result;
    }

    /**
     * Missing or null means no crop. Unknown fields, or any of `x`, `y`, `width` and `height` that
     * is missing or not a number, throw `snapshot_crop_invalid`. `role` is used only when it is
     * text.
     */
    private static com.mivelor.server.aigc.ImageGradeCrop crop(JsonNode node) {
        if (node == null || node.isMissingNode() || node.isNull()) return null;
        if (!node.isObject()) {
            throw new IllegalArgumentException("snapshot_crop_invalid");
        }
        Set<String> allowed = Set.of("x", "y", "width", "height", "role");
        for (Iterator<String> fields = node.fieldNames(); fields.hasNext();) {
            if (!allowed.contains(fields.next())) {
                throw new IllegalArgumentException("snapshot_crop_invalid");
            }
        }
        for (String field : List.of("x", "y", "width", "height")) {
            if (!node.path(field).isNumber()) {
                throw new IllegalArgumentException("snapshot_crop_invalid");
            }
        }
        return new com.mivelor.server.aigc.ImageGradeCrop(node.path("x").asDouble(),
                node.path("y").asDouble(), node.path("width").asDouble(),
                node.path("height").asDouble(),
                node.path("role").isTextual() ? node.path("role").asText() : null);
    }

    /**
     * Denied when no permission asker exists. The key
     * `imageGrade:<action>:<project>:version=<n>:request=<sha256 of args>` ties the approval to
     * this exact project, version and argument set, so changing any argument requires a new
     * approval.
     */
    private static boolean approve(ToolContext context, String action, String id, long version, JsonNode args) throws Exception {
        if (context.permissionAsker() == null) {
            return false;
        }
        String identity = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(MAPPER.writeValueAsBytes(args)));
        String target = id + ":version=" + version + ":request=" + identity;
        return context.permissionAsker().ask("imageGrade:" + action + ":" + target, target,
                "AI requests permission to " + action + " image grading project " + id + " at version " + version + ".");
    }

    /**
     * Resolves the graph a write would make canonical, so `write` can compare its effect with the
     * current canonical before doing anything.
     */
    @FunctionalInterface
    private interface Target {
        ImageGradeEditGraph resolve(Map<String, Object> document) throws Exception;
    }

    /**
     * Performs the write given the `lastExport` receipt the caller expects, and returns the
     * updated project map, from which `write` reads the canonical and version.
     */
    @FunctionalInterface
    private interface Operation {
        Map<String, Object> run(Map<String, Object> lastExport) throws Exception;
    }
}
