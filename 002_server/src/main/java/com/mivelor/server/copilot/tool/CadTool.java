/*
 * Exposes one CAD project to a coding agent as a single tool whose "action" argument selects a
 * read, a requirement edit, a source mutation, a build or an inspection. execute takes the project
 * id only from the context extras and checks the argument object against per-action field sets.
 * The same sets also build the oneOf branches in getParametersSchema, so the advertised schema and
 * the runtime check stay in step. Mutating actions compare expectedVersion with the stored
 * documentVersion, then ask approval on a target that embeds a SHA-256 of the exact content, and
 * only then call CadDocumentService. An optional CopilotRunHandle in the context extras holds
 * per-run state shared across calls: counts of rejected argument fields and the reserved build
 * budget, which several methods check before and after approval.
 */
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
import com.mivelor.server.aigc.CadBuild;
import com.mivelor.server.aigc.CadDocumentService;
import com.mivelor.server.aigc.CadFeatureRegistry;
import com.mivelor.server.coding.SourceEditReceipt;
import com.mivelor.server.copilot.CopilotPermissionAsker;
import com.mivelor.server.copilot.CopilotRunHandle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Coding-agent tool over the server-owned CAD document service, bound to one project. */
@Component
public class CadTool implements ToolDef {
    /**
     * Sorting map entries by key makes MAPPER's bytes for a Map depend only on its content, not
     * its insertion order. identity relies on this so that equal code and assembly always hash to
     * the same approval target. The same mapper also serializes every tool output.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
    /**
     * Insertion order is kept, so the schema enum, the CAD_INVALID_ARGS message and the help
     * lookup all list actions in this declared order. Membership here is the first gate in
     * execute, and help returns an action's schema when its topic is one of these names.
     */
    private static final Set<String> ACTIONS = new LinkedHashSet<>(List.of(
            "read", "saveSpec", "saveSource", "patchSource", "deriveReference",
            "build", "status", "snapshot", "cancel",
            "inspectPrint", "exportPrint",
            "listFeatures", "applyFeature",
            "examples", "evaluate", "capabilities", "help"));
    /**
     * All reads and writes of project state go through this service; the tool keeps no document
     * state of its own.
     */
    private final CadDocumentService documents;
    /**
     * Built in the constructor with the shared MAPPER; it backs listFeatures and compiles
     * applyFeature requests into a source patch.
     */
    private final CadFeatureRegistry features;
    /**
     * Serves the retrieval-only actions examples, capabilities and help for non-action topics.
     */
    private final CadModelingKnowledge knowledge = new CadModelingKnowledge(MAPPER);
    /**
     * Set through the method below rather than the constructor, so it can be null;
     * saveSpecApproved refuses a changed spec when it is null.
     */
    private CopilotPermissionAsker specApprovals;

    /**
     * Injected by Spring after construction; only saveSpecApproved reads this field, to consume an
     * explicit confirmation of a spec diff.
     */
    @Autowired public void configureSpecApprovals(CopilotPermissionAsker permissions) { this.specApprovals = permissions; }

    /**
     * Takes only the document service; the feature registry and knowledge helper are built locally
     * with the shared mapper.
     */
    public CadTool(CadDocumentService documents) {
        this.documents = documents;
        this.features = new CadFeatureRegistry(MAPPER);
    }

    @Override public String getId() { return "cad"; }

    /**
     * The feature sentence is added only when CadFeatureRegistry.enabled() is true, which matches
     * how the schema enum and execute treat listFeatures and applyFeature.
     */
    @Override public String getDescription() {
        return "Read the bound CAD document; CAS saveSource or unique literal patchSource; deriveReference crops or "
                + "explicitly masks a declared project image into a new immutable asset; build and await actual host "
                + "feedback; status, visual snapshot, or cancel the current build. capabilities lists bounded "
                + "construction topics; help(topic) reads construction strategy, parameter relations, local edits and "
                + "counterexamples, or an action's exact argument schema. examples searches task descriptions with "
                + "optional domain/feature filters and at most three explicit matches; exampleId reads editable source, "
                + "composition rules and diagnostic probes. Retrieval never saves or executes code. inspectPrint "
                + "optionally casts bounded first-surface-distance probes on actual stored print geometry in "
                + "millimetres/Z-up, not on declarations or the display mesh. "
                + (CadFeatureRegistry.enabled()
                ? "listFeatures exposes versioned server-owned mechanical templates; applyFeature validates parameters "
                + "and static base dependencies, compiles a unique source patch, and preserves CAS/approval/build "
                + "budgets and feature-use audit. " : "")
                + "Saves, patches, feature applications, reference derivation, builds and cancellation require approval. saveSpec first "
                + "shows a server-normalized requirements diff and always requires explicit confirmation for changed "
                + "content; approve-all cannot change acceptance criteria. evaluate(version,specHash) re-evaluates "
                + "a sealed candidate against an already confirmed immutable requirement snapshot, without building "
                + "or changing source. Requirements, buildSpecHash and evaluatedSpecHash are distinct from geometry identity; "
                + "never change expected values or tolerances merely to pass. queued/running is not a successful build. Successful builds "
                + "report server-verified mm bounds and bounded partBounds; host-rendered static views follow as "
                + "image input only when available. read stats belong to the saved model, not unbuilt source. "
                + "read.versions lists sealed candidate identities and saved view metadata, not historical code or proof of visible images. "
                + "inspectPrint independently re-validates stored GLB and actual STL/3MF geometry with server gate v2; "
                + "repaired print geometry has a distinct printGeometryHash. exportPrint returns a version-pinned, hash-and-gate-verified "
                + "stored STL/3MF receipt only when the source declared sdk.print(); an unversioned stale model errors "
                + "model_not_current. Neither proves repair provenance, slicer compatibility or manufacturability; "
                + "self-intersection remains unknown. read.inspectionView.manifest carries the evidence-based delivery grade "
                + "(effectiveGrade = min(declared, evidence)); never describe a concept mesh as engineering delivery; "
                + "exportPrint refuses below print-delivery. snapshot.version optionally reads that exact sealed version, "
                + "validating its geometry and receipt without approval, rebuilding, restoring or falling back to latest; "
                + "omission keeps the current-model snapshot behavior. exportPrint scope=current (default) requires "
                + "current source and an evaluation of the current confirmed spec; scope=historical requires an explicit "
                + "version and uses its original or explicitly selected evaluationId. Read, snapshot, inspectPrint, "
                + "evaluate and exportPrint remain available after the three-build quota. Raw file availability is not "
                + "requirement acceptance. Never accepts a project id or file path. Use Math.pow(base, exponent) instead "
                + "of the ** operator; the host rejects unary/exponentiation precedence.";
    }

    /**
     * Builds a new schema on each call. It has one flat "properties" map holding every field, then
     * an allOf wrapping a oneOf with one branch per enabled action. help calls this again to pull
     * out a single action's branch.
     */
    @Override public ObjectNode getParametersSchema() {
        ObjectNode schema = MAPPER.createObjectNode();
        // The top level rejects any key not declared in properties; each branch below narrows that
        // to the keys of one action.
        schema.put("type", "object"); schema.put("additionalProperties", false);
        ObjectNode props = schema.putObject("properties");
        ObjectNode action = props.putObject("action").put("type", "string");
        action.put("description", "Action-specific fields: read/status/cancel need no extra fields; saveSource requires code and expectedVersion; patchSource requires old_string, new_string and expectedVersion; deriveReference requires referenceId, crop and expectedVersion; build requires expectedVersion; snapshot accepts optional views/version; inspectPrint accepts optional version/probes/evaluationId; exportPrint accepts format and optional version/scope/evaluationId; saveSpec requires spec and expectedVersion; evaluate requires version and specHash; examples accepts query/domain/feature or exampleId; capabilities takes no other fields; help requires topic; applyFeature requires templateId, version, params, baseMeshName, semanticPartId and expectedVersion. Do not mix fields from different actions; project and paths are server-bound.");
        // actionNames feeds both this enum and the oneOf loop at the end, so a disabled feature
        // action gets neither an enum entry nor a branch.
        ArrayNode actionNames = action.putArray("enum");
        for (String name : ACTIONS) {
            if (!CadFeatureRegistry.enabled() && ("listFeatures".equals(name) || "applyFeature".equals(name))) continue;
            actionNames.add(name);
        }
        props.putObject("spec").put("type", "object").put("description",
                "saveSpec only: units:'mm', domain, deliveryGrade, primaryDims:[{name,axis:'x'|'y'|'z',value,tol}], optional schema:2, assumptions, parts/materials/constraints, acceptance (at most 32 criteria) and measurementPlan (at most 16 print probes). Criteria use id/requirementRef/importance:must|should/method/expected/tolerance/evidenceScope; bbox uses axis and evidenceScope:'geometry'; first-surface-distance uses probeId from measurementPlan and evidenceScope:'print'. Unsupported checks remain unknown; should failures do not fail must acceptance. Confirmation and hashes are server-owned; never supply them.");
        props.putObject("specHash").put("type", "string").put("pattern", "^[a-f0-9]{64}$").put("description",
                "evaluate only: immutable confirmed requirement hash from read.spec or read.specVersions; never a newly invented goal.");
        props.putObject("evaluationId").put("type", "string").put("pattern", "^[a-f0-9]{64}$").put("description",
                "inspectPrint/exportPrint only: an existing report bound to the selected candidate and its actual artifacts.");
        props.putObject("scope").put("type", "string").put("description",
                "exportPrint only: current by default; historical requires an explicit model version and never restores source.")
                .putArray("enum").add("current").add("historical");
        props.putObject("query").put("type", "string").put("minLength", 1).put("maxLength", 128).put("description",
                "examples only: English or Chinese task description matched by explicit catalog aliases; omit to list up to three. Unmatched tasks return an empty list, not an invented recommendation.");
        props.putObject("exampleId").put("type", "string").put("minLength", 1).put("maxLength", 64).put("description",
                "examples only: exact bundled id to read full source, parameters and probes; do not combine with query.");
        // inspectPrint accepts 1 to 16 probes; execute checks the same count, but the contents of
        // each probe are only described here and are passed through unchecked to the service.
        ObjectNode probes = props.putObject("probes").put("type", "array").put("minItems", 1).put("maxItems", 16)
                .put("description", "inspectPrint only: first positive ray hit on actual print mm/Z-up geometry; SDK [x,y,z] becomes [x,-z,y]. A directional hit is not a complete feature/thickness proof.");
        ObjectNode probe = probes.putObject("items").put("type", "object").put("additionalProperties", false);
        probe.putArray("required").add("id").add("originMm").add("direction");
        ObjectNode probeFields = probe.putObject("properties");
        probeFields.putObject("id").put("type", "string").put("minLength", 1).put("maxLength", 64);
        // Origin and direction are both fixed-length vectors of exactly three numbers.
        for (String vector : List.of("originMm", "direction")) {
            probeFields.putObject(vector).put("type", "array").put("minItems", 3).put("maxItems", 3)
                    .putObject("items").put("type", "number");
        }
        // Both optional numbers share the bounds 0..20,000,000 and the same pairing hint.
        for (String number : List.of("expectedDistanceMm", "toleranceMm")) {
            probeFields.putObject(number).put("type", "number").put("minimum", 0).put("maximum", 20_000_000)
                    .put("description", "Supply expectedDistanceMm and toleranceMm together to compare the measured distance.");
        }
        props.putObject("code").put("type", "string").put("maxLength", 512000).put("description", "saveSource only: complete plain JavaScript SDK source.");
        props.putObject("old_string").put("type", "string").put("minLength", 1).put("maxLength", 512000)
                .put("description", "patchSource only: exact source fragment that occurs once; include enough unchanged context.");
        props.putObject("new_string").put("type", "string").put("maxLength", 512000)
                .put("description", "patchSource only: literal replacement fragment; empty string deletes the matched fragment.");
        props.putObject("expectedVersion").put("type", "integer").put("minimum", 0)
                .put("description", "Required for saveSource/patchSource/build: authoritative documentVersion from read or the last save.");
        props.putObject("assembly").put("type", "object").put("description", "saveSource only: optional assembly; omission preserves the current assembly.");
        // The shared version bound is the full long range; actionSchema narrows it per action
        // (minimum 1 for evaluate and applyFeature, an int maximum for evaluate, inspectPrint and
        // exportPrint).
        props.putObject("version").put("type", "integer").put("minimum", 0).put("maximum", Long.MAX_VALUE)
                .put("description", "snapshot/inspectPrint/exportPrint: optional sealed model version; evaluate requires a positive model version; applyFeature: required exact template version from listFeatures. exportPrint scope=current rejects a stale current model, even with an explicit version.");
        // uniqueItems matches the duplicate check in execute's snapshot branch, which uses the
        // same six view names.
        props.putObject("views").put("type", "array").put("minItems", 1).put("maxItems", 4).put("uniqueItems", true)
                .put("description", "snapshot only: request at most four saved views without rebuilding; select reference/raking-left/raking-right for diagnostic comparison.")
                .putObject("items").put("type", "string")
                .putArray("enum").add("isometric").add("front").add("top").add("reference").add("raking-left").add("raking-right");
        ObjectNode formatProp = props.putObject("format").put("type", "string");
        formatProp.putArray("enum").add("stl").add("3mf");
        formatProp.put("description", "exportPrint only: stored print artifact format; absent/failed/corrupt artifacts error loudly. Receipt URL always pins the resolved version.");
        props.putObject("templateId").put("type", "string").put("description", "applyFeature only: exact id from listFeatures.");
        props.putObject("params").put("type", "object").put("description", "applyFeature only: template parameters validated by the server registry; no arbitrary source.");
        props.putObject("baseMeshName").put("type", "string").put("pattern", "^[A-Za-z_][A-Za-z0-9_]{0,63}$").put("description", "applyFeature only: statically confirmed existing mesh consumed and recreated by boolean.");
        props.putObject("semanticPartId").put("type", "string").put("pattern", "^[A-Za-z_][A-Za-z0-9_]{0,63}$").put("description", "applyFeature only: semantic part assigned to the boolean result.");
        props.putObject("referenceId").put("type", "string").put("pattern", "^[a-f0-9]{64}$")
                .put("description", "deriveReference only: source asset ID from read.references; never a path or URL.");
        // Exactly four integers, each 0..2048. derive checks only that crop is an array and leaves
        // the contents to the service.
        ObjectNode crop = props.putObject("crop").put("type", "array").put("minItems", 4).put("maxItems", 4)
                .put("description", "deriveReference only: [x,y,width,height] integer pixels, top-left origin in the normalized source image.");
        crop.putObject("items").put("type", "integer").put("minimum", 0).put("maximum", 2048);
        // Between 3 and 128 points, each a pair of numbers in 0..1.
        ObjectNode mask = props.putObject("mask").put("type", "array").put("minItems", 3).put("maxItems", 128)
                .put("description", "deriveReference only: optional explicit polygon retained in the crop, [u,v] in 0..1, top-left origin. Never send mask (including null) for patchSource or other actions. Not automatic segmentation.");
        mask.putObject("items").put("type", "array").put("minItems", 2).put("maxItems", 2)
                .putObject("items").put("type", "number").put("minimum", 0).put("maximum", 1);
        props.putObject("topic").put("type", "string").put("minLength", 1).put("maxLength", 64)
                .put("description", "help only: exact construction topic from capabilities, or action name for its precise argument schema.");
        // domain and feature get identical definitions; actionSchema forbids pairing either one
        // with exampleId.
        for (String filter : List.of("domain", "feature")) {
            props.putObject(filter).put("type", "string").put("minLength", 1).put("maxLength", 64)
                    .put("description", "examples only: exact catalog filter; use query for task descriptions. Never mix with exampleId.");
        }
        // action is the only field required at top level; the other required sets live in the
        // branches.
        schema.putArray("required").add("action");
        // allOf holds a single oneOf, so exactly one action branch must match the arguments.
        ArrayNode variants = schema.putArray("allOf").addObject().putArray("oneOf");
        for (JsonNode name : actionNames) {
            // Each branch starts from actionSchema, which has deep-copied typed definitions for
            // that action's fields.
            ObjectNode branch = actionSchema(name.asText(), props);
            ObjectNode fields = (ObjectNode) branch.get("properties");
            // Each allowed field except action and version is then replaced with an empty schema
            // {}. The branch then only limits which keys may appear, while type checks come from
            // the top-level properties. action keeps its single-value enum to pick the branch, and
            // version keeps the per-action bounds.
            allowedFields(name.asText()).stream().filter(field -> !Set.of("action", "version").contains(field))
                    .forEach(field -> fields.set(field, MAPPER.createObjectNode()));
            variants.add(branch);
        }
        return schema;
    }

    /**
     * Gives the exact key set accepted by each action. The default covers read, status, cancel,
     * listFeatures and capabilities, which take nothing but action. execute's unknown-field check,
     * the schema branches and the recovery payload all use these sets.
     */
    private static Set<String> allowedFields(String action) {
        return switch (action) {
            case "saveSpec" -> Set.of("action", "spec", "expectedVersion");
            case "saveSource" -> Set.of("action", "code", "expectedVersion", "assembly");
            case "patchSource" -> Set.of("action", "old_string", "new_string", "expectedVersion");
            case "build" -> Set.of("action", "expectedVersion");
            case "deriveReference" -> Set.of("action", "referenceId", "crop", "mask", "expectedVersion");
            case "snapshot" -> Set.of("action", "views", "version");
            case "inspectPrint" -> Set.of("action", "version", "probes", "evaluationId");
            case "evaluate" -> Set.of("action", "version", "specHash");
            case "examples" -> Set.of("action", "query", "exampleId", "domain", "feature");
            case "help" -> Set.of("action", "topic");
            case "exportPrint" -> Set.of("action", "format", "version", "scope", "evaluationId");
            case "applyFeature" -> Set.of("action", "templateId", "version", "params", "baseMeshName", "semanticPartId", "expectedVersion");
            default -> Set.of("action");
        };
    }

    /**
     * Returns an ordered list because it is copied as-is into the schema's "required" array and
     * the recovery payload. snapshot, inspectPrint and examples fall to the default, so all their
     * extra fields are optional. For exportPrint, format is required here, but execute still falls
     * back to stl when it is absent.
     */
    private static List<String> requiredFields(String action) {
        return switch (action) {
            case "saveSpec" -> List.of("action", "spec", "expectedVersion");
            case "saveSource" -> List.of("action", "code", "expectedVersion");
            case "patchSource" -> List.of("action", "old_string", "new_string", "expectedVersion");
            case "build" -> List.of("action", "expectedVersion");
            case "deriveReference" -> List.of("action", "referenceId", "crop", "expectedVersion");
            case "evaluate" -> List.of("action", "version", "specHash");
            case "exportPrint" -> List.of("action", "format");
            case "help" -> List.of("action", "topic");
            case "applyFeature" -> List.of("action", "templateId", "version", "params", "baseMeshName", "semanticPartId", "expectedVersion");
            default -> List.of("action");
        };
    }

    /**
     * Builds the branch for one action from the shared property definitions. Every name in
     * allowedFields must have an entry in properties, or deepCopy fails on null.
     */
    private static ObjectNode actionSchema(String action, JsonNode properties) {
        ObjectNode schema = MAPPER.createObjectNode().put("type", "object").put("additionalProperties", false);
        ObjectNode fields = schema.putObject("properties");
        // Fields are copied in sorted order as deep copies, so the version bounds set below change
        // only this branch and not the shared properties map.
        allowedFields(action).stream().sorted().forEach(field -> fields.set(field, properties.get(field).deepCopy()));
        // Overwrites the generic action definition with a one-value enum, which makes each oneOf
        // branch match only its own action.
        fields.putObject("action").put("type", "string").putArray("enum").add(action);
        // Example: evaluate ends with version 1..Integer.MAX_VALUE, applyFeature with
        // 1..Long.MAX_VALUE, and inspectPrint or exportPrint with 0..Integer.MAX_VALUE. All these
        // actions list version in allowedFields, so the get is never null.
        if (Set.of("evaluate", "applyFeature").contains(action)) ((ObjectNode) fields.get("version")).put("minimum", 1);
        if (Set.of("evaluate", "inspectPrint", "exportPrint").contains(action)) {
            ((ObjectNode) fields.get("version")).put("maximum", Integer.MAX_VALUE);
        }
        ArrayNode required = schema.putArray("required");
        requiredFields(action).forEach(required::add);
        // For examples, a "not anyOf" forbids exampleId alongside query, domain or feature;
        // exampleId alone, or any mix of the three filters, still passes.
        if ("examples".equals(action)) {
            ArrayNode exclusions = schema.putObject("not").putArray("anyOf");
            for (String field : List.of("query", "domain", "feature")) {
                exclusions.addObject().putArray("required").add("exampleId").add(field);
            }
        }
        return schema;
    }

    /**
     * Checks run in a fixed order before dispatch: bound project, known action, feature gate, the
     * run's recovery limit, unknown fields, then field types and ranges, and finally whether a
     * permission asker exists for mutating actions. Each failed check returns an error result and
     * does not throw.
     */
    @Override public ToolResult execute(JsonNode args, ToolContext ctx) {
        // The project id comes only from the context extras under this key; arguments cannot name
        // a project.
        Object bound = ctx == null || ctx.extra() == null ? null : ctx.extra().get("__copilot_cad_project_id__");
        if (!(bound instanceof String id) || id.isBlank()) {
            return ToolResult.error("CAD_CONTEXT_MISSING: no trusted CAD project is bound.");
        }
        // A non-object payload, or an action that is missing, not text or not in ACTIONS, is
        // rejected before any field is looked at.
        if (args == null || !args.isObject() || !args.path("action").isTextual()
                || !ACTIONS.contains(args.path("action").asText())) {
            return ToolResult.error("CAD_INVALID_ARGS: action must be one of " + ACTIONS + ".");
        }
        String action = args.path("action").asText();
        if (!CadFeatureRegistry.enabled()
                && ("listFeatures".equals(action) || "applyFeature".equals(action))) {
            return ToolResult.error("CAD_FEATURE_DISABLED: feature registry is disabled for this runtime.");
        }
        Set<String> allowed = allowedFields(action);
        // The run handle is optional; without it there is no argument-failure counting and no
        // build budget.
        CopilotRunHandle run = ctx.extra().get("codingRun") instanceof CopilotRunHandle handle ? handle : null;
        // Once the run reports that argument recovery is exhausted, the seven mutating actions are
        // blocked for the rest of the run, while read-only actions keep working.
        if (run != null && run.cadArgumentRecoveryExhausted() && Set.of(
                "saveSpec", "saveSource", "patchSource", "build", "deriveReference", "applyFeature", "cancel").contains(action)) {
            return ToolResult.error("CAD_INVALID_ARGS_LIMIT: repeated rejected argument fields; no further mutations in this run. " + run.cadArgumentRecoveryDetail());
        }
        // Unknown keys are collected in the order they appear in the arguments, checked against
        // this action's allowed set.
        List<String> unknown = new ArrayList<>();
        args.fieldNames().forEachRemaining(field -> { if (!allowed.contains(field)) unknown.add(field); });
        if (!unknown.isEmpty()) {
            // With a run, the failure is recorded per action and the running count comes back;
            // without a run the count is always 1, so retry stays "remove_unexpected_fields".
            int attempts = run == null ? 1 : run.recordCadArgumentFailure(action, unknown);
            // Example: a third rejection for the same action gives sameErrorAttempts 3, and retry
            // becomes "stop". Map.of does not accept null values, and every value here is
            // non-null.
            Map<String, Object> recovery = Map.of(
                    "action", action,
                    "mutationApplied", false,
                    "unexpectedFields", unknown,
                    "allowedFields", allowed.stream().sorted().toList(),
                    "requiredFields", requiredFields(action),
                    "sameErrorAttempts", attempts,
                    "retry", attempts < 3 ? "remove_unexpected_fields" : "stop",
                    "instruction", "Construct a fresh object with only this action's fields; omit unsupported keys entirely, not null. Do not alter the patch content or version merely to fix argument shape.");
            // The recovery object goes both into metadata under cadArgumentRecovery and,
            // serialized with sorted keys, at the end of the error text.
            return new ToolResult("Error", Map.of("error", true, "cadArgumentRecovery", recovery),
                    "CAD_INVALID_ARGS: unexpected field(s) " + unknown + " for action '" + action
                            + "'; allowed fields: " + allowed + ". project and paths are server-bound.\n" + MAPPER.valueToTree(recovery),
                    List.of());
        }
        // Applies to every action that allows version, since unknown fields were already rejected.
        // It requires an integral JSON number that fits a long and is not negative.
        if (args.has("version") && (!args.path("version").isIntegralNumber()
                || !args.path("version").canConvertToLong() || args.path("version").asLong() < 0L)) {
            return ToolResult.error("CAD_INVALID_ARGS: snapshot version must be a nonnegative integer within the long range.");
        }
        // These three actions later read version with asInt, so values above Integer.MAX_VALUE,
        // such as 2147483648, are stopped here. snapshot reads it as a long and is not limited.
        if (Set.of("inspectPrint", "exportPrint", "evaluate").contains(action) && args.has("version")
                && args.path("version").asLong() > Integer.MAX_VALUE) {
            return ToolResult.error("CAD_INVALID_ARGS: model version must fit a 32-bit integer.");
        }
        // Both hashes must be exactly 64 lowercase hex characters when present.
        for (String field : List.of("specHash", "evaluationId")) {
            if (args.has(field) && (!args.path(field).isTextual() || !args.path(field).asText().matches("[a-f0-9]{64}"))) {
                return ToolResult.error("CAD_INVALID_ARGS: " + field + " must be a saved content hash.");
            }
        }
        // A missing version reads as 0 through asLong, so evaluate without a version fails here as
        // well.
        if ("evaluate".equals(action) && (!args.has("specHash") || !args.path("version").isIntegralNumber()
                || args.path("version").asLong() <= 0L)) {
            return ToolResult.error("CAD_INVALID_ARGS: evaluate requires version>0 and a saved specHash.");
        }
        if (args.has("scope") && (!args.path("scope").isTextual()
                || !Set.of("current", "historical").contains(args.path("scope").asText()))) {
            return ToolResult.error("CAD_INVALID_ARGS: scope must be current or historical.");
        }
        // Only exportPrint allows scope; a missing version again reads as 0 and is rejected for
        // historical export.
        if ("historical".equals(args.path("scope").asText()) && args.path("version").asLong() <= 0L) {
            return ToolResult.error("CAD_INVALID_ARGS: historical export requires version>0.");
        }
        // cancel is the one mutating action with no expectedVersion; its approval is tied to the
        // current build's identity instead.
        if (("saveSource".equals(action) || "saveSpec".equals(action) || "patchSource".equals(action)
                || "deriveReference".equals(action) || "build".equals(action)
                || "applyFeature".equals(action))
                && (!args.path("expectedVersion").isIntegralNumber() || !args.path("expectedVersion").canConvertToLong()
                || args.path("expectedVersion").asLong() < 0L)) {
            return ToolResult.error("CAD_INVALID_ARGS: expectedVersion must be a nonnegative integer.");
        }
        // Here the 512000 limit counts UTF-16 chars of the given code; patched source is measured
        // in UTF-8 bytes in replaceSource.
        if ("saveSource".equals(action) && (!args.path("code").isTextual() || args.path("code").asText().length() > 512000
                || (args.has("assembly") && !args.path("assembly").isObject()))) {
            return ToolResult.error("CAD_INVALID_ARGS: code is required; assembly must be an object if supplied.");
        }
        // An empty old_string is refused, because it would match at index 0 and again at index 1.
        // new_string may be empty, which deletes the matched fragment.
        if ("patchSource".equals(action) && (!args.path("old_string").isTextual() || args.path("old_string").asText().isEmpty()
                || args.path("old_string").asText().length() > 512000
                || !args.path("new_string").isTextual() || args.path("new_string").asText().length() > 512000)) {
            return ToolResult.error("CAD_INVALID_ARGS: patchSource requires nonempty old_string and a string new_string.");
        }
        // applyFeature's template version must fit an int, because compile receives it through
        // asInt.
        if ("applyFeature".equals(action) && (!args.path("templateId").isTextual()
                || !args.path("version").isIntegralNumber() || !args.path("version").canConvertToInt()
                || args.path("version").asLong() < 1L || !args.path("params").isObject()
                || !args.path("baseMeshName").isTextual() || !args.path("semanticPartId").isTextual())) {
            return ToolResult.error("CAD_INVALID_ARGS: applyFeature requires templateId, an int version>=1, params, baseMeshName and semanticPartId.");
        }
        if ("saveSpec".equals(action) && !args.path("spec").isObject()) {
            return ToolResult.error("CAD_INVALID_ARGS: saveSpec requires an object spec.");
        }
        // Only the probe count is checked here; each probe's shape is left to the document
        // service.
        if (args.has("probes") && (!args.path("probes").isArray() || args.path("probes").isEmpty()
                || args.path("probes").size() > 16)) {
            return ToolResult.error("CAD_INVALID_ARGS: probes must contain 1..16 ray measurements.");
        }
        // Ten read-only actions are exempt. The other seven (saveSpec, saveSource, patchSource,
        // deriveReference, build, cancel, applyFeature) need a permission asker, which approve and
        // saveSpecApproved call later without a null check.
        if (!"read".equals(action) && !"status".equals(action) && !"snapshot".equals(action)
                && !"inspectPrint".equals(action) && !"exportPrint".equals(action)
                && !"examples".equals(action) && !"evaluate".equals(action)
                && !"listFeatures".equals(action) && !"capabilities".equals(action) && !"help".equals(action)
                && ctx.permissionAsker() == null) {
            return ToolResult.error("CAD_NOT_APPROVED: mutating actions require explicit user approval.");
        }
        // Exceptions thrown in any branch, including the IllegalArgumentException codes raised
        // inside this switch, become error results named after the action and are never thrown out
        // of execute.
        try {
            ToolResult result = switch (action) {
                // read returns the filtered view built by document(), not the raw project map.
                case "read" -> ToolResult.success("CAD document", MAPPER.writeValueAsString(document(documents.get(id))));
                case "saveSource", "patchSource" -> save(id, args, ctx);
                case "saveSpec" -> saveSpecApproved(id, args, ctx);
                case "deriveReference" -> derive(id, args, ctx);
                case "build" -> build(id, args.path("expectedVersion").asLong(), ctx);
                // status does not require success, so queued or running builds come back as
                // successful tool results that carry their status. Only a succeeded build gets the
                // print summary, added by parsing the output again.
                case "status" -> {
                    CadBuild current = documents.currentBuild(id);
                    ToolResult statusResult = buildResult(current, false, null);
                    if (current == null || !"succeeded".equals(current.status())) yield statusResult;
                    ObjectNode statusOutput = (ObjectNode) MAPPER.readTree(statusResult.output());
                    statusOutput.set("print", MAPPER.valueToTree(documents.printSummary(id, current)));
                    yield ToolResult.success("CAD build status", MAPPER.writeValueAsString(statusOutput));
                }
                // The listFeatures response wraps the registry listing with fixed schema and
                // sdkVersion markers of 1.
                case "listFeatures" -> ToolResult.success("CAD feature registry", MAPPER.writeValueAsString(Map.of(
                        "schema", 1,
                        "sdkVersion", 1,
                        "features", features.list())));
                case "applyFeature" -> applyFeature(id, args, ctx);
                case "examples" -> ToolResult.success("CAD reference examples",
                        MAPPER.writeValueAsString(knowledge.examples(args)));
                case "capabilities" -> ToolResult.success("CAD modeling capabilities",
                        MAPPER.writeValueAsString(knowledge.capabilities()));
                // The topic is checked again here because help dispatches on it: it must be
                // non-blank text of at most 64 chars.
                case "help" -> {
                    if (!args.path("topic").isTextual() || args.path("topic").asText().isBlank()
                            || args.path("topic").asText().length() > 64) {
                        throw new IllegalArgumentException("help_topic_invalid");
                    }
                    String topic = args.path("topic").asText();
                    // A topic equal to an action name returns that action's branch schema plus a
                    // contract note; any other topic goes to the knowledge helper.
                    yield ToolResult.success("CAD modeling help", MAPPER.writeValueAsString(ACTIONS.contains(topic)
                            ? Map.of("action", topic,
                                    "parameters", actionSchema(topic, getParametersSchema().path("properties")),
                                    "contract", "Only these keys are accepted; omit every unrelated key, including null. Saving needs approval/CAS and does not execute source.")
                            : knowledge.help(topic)));
                }
                // asInt is safe here because the 32-bit range check above already ran for
                // evaluate.
                case "evaluate" -> ToolResult.success("CAD requirement evaluation",
                        MAPPER.writeValueAsString(documents.evaluate(id, args.path("version").asInt(),
                                args.path("specHash").asText())));
                // A missing version is passed as null, which asks for the current model. Missing
                // probes become an empty list, and a missing evaluationId becomes null.
                case "inspectPrint" -> ToolResult.success("CAD print inspection",
                        MAPPER.writeValueAsString(documents.inspectPrint(id,
                                args.has("version") ? args.path("version").asInt() : null,
                                args.has("probes") ? MAPPER.convertValue(args.get("probes"),
                                        new TypeReference<List<Map<String, Object>>>() {}) : List.of(),
                                args.has("evaluationId") ? args.path("evaluationId").asText() : null)));
                case "exportPrint" -> {
                    // A missing format falls back to stl, and a missing scope falls back to
                    // current; any format other than stl or 3mf throws print_format_invalid.
                    String format = args.path("format").asText("stl");
                    if (!Set.of("stl", "3mf").contains(format)) throw new IllegalArgumentException("print_format_invalid");
                    yield ToolResult.success("CAD print export receipt",
                            MAPPER.writeValueAsString(documents.exportPrint(id,
                                    args.has("version") ? args.path("version").asInt() : null, format,
                                    args.path("scope").asText("current"),
                                    args.has("evaluationId") ? args.path("evaluationId").asText() : null)));
                }
                // With a version, the sealed version's snapshot is read by long; otherwise it is
                // the current model's. The result is copied into a LinkedHashMap so requestedViews
                // can be added without changing the service's map.
                case "snapshot" -> {
                    // Reading saved images requires no approval.
                    LinkedHashMap<String, Object> receipt = new LinkedHashMap<>(args.has("version")
                            ? documents.snapshotVersion(id, args.path("version").asLong())
                            : documents.snapshot(id));
                    if (args.has("views")) {
                        JsonNode views = args.path("views");
                        // The views checks are repeated at runtime: the value must be an array of
                        // 1 to 4 items.
                        if (!views.isArray() || views.isEmpty() || views.size() > 4) {
                            throw new IllegalArgumentException("snapshot_views_invalid");
                        }
                        // The LinkedHashSet keeps request order and detects duplicates, since add
                        // returns false. For example, ["front","front"] fails on the second add
                        // with snapshot_views_invalid.
                        Set<String> selected = new LinkedHashSet<>();
                        for (JsonNode view : views) {
                            if (!view.isTextual()
                                    || !Set.of("isometric", "front", "top", "reference", "raking-left", "raking-right").contains(view.asText())
                                    || !selected.add(view.asText())) {
                                throw new IllegalArgumentException("snapshot_views_invalid");
                            }
                        }
                        // Requested views are checked against the saved images only when the
                        // receipt says available. An unavailable receipt is returned as-is, with
                        // requestedViews recorded.
                        if (Boolean.TRUE.equals(receipt.get("available"))) {
                            JsonNode saved = MAPPER.valueToTree(receipt.get("images"));
                            Set<String> available = new HashSet<>();
                            for (JsonNode image : saved) available.add(image.path("view").asText());
                            if (!available.containsAll(selected)) {
                                throw new IllegalArgumentException("snapshot_requested_view_unavailable");
                            }
                        }
                        receipt.put("requestedViews", List.copyOf(selected));
                    }
                    // The receipt goes in metadata under cadSnapshot and again as JSON in the
                    // output text.
                    yield new ToolResult("CAD visual snapshot", Map.of("cadSnapshot", receipt),
                            MAPPER.writeValueAsString(Map.of("snapshot", receipt)), List.of());
                }
                case "cancel" -> cancel(id, ctx);
                default -> throw new IllegalArgumentException("Unsupported CAD action");
            };
            // Only a non-error result from a mutating action resets that action's argument-failure
            // count; denials and conflicts leave it as it was.
            if (run != null && !result.isError() && Set.of("saveSpec", "saveSource", "patchSource", "build",
                    "deriveReference", "applyFeature", "cancel").contains(action)) {
                run.clearCadArgumentFailures(action);
            }
            return result;
        } catch (AigcProjectService.VersionConflictException e) {
            return ToolResult.error("revision_conflict: " + e.getMessage());
        } catch (Exception e) {
            return ToolResult.error("CAD_" + action + "_FAILED: " + e.getMessage());
        }
    }

    /**
     * Plain saveSource and patchSource use the shared save path with no feature compilation.
     */
    private ToolResult save(String id, JsonNode args, ToolContext ctx) throws Exception {
        return save(id, args, ctx, null);
    }

    /**
     * Checks, in order: the build budget, the expected version, the new code (saved as given, or
     * the patched stored code), the ** rule, and the content hash. Then it asks approval, checks
     * the budget again, saves, and reports the new version together with a before/after source
     * receipt.
     */
    private ToolResult save(String id, JsonNode args, ToolContext ctx, CadFeatureRegistry.Compilation feature) throws Exception {
        CopilotRunHandle run = ctx.extra().get("codingRun") instanceof CopilotRunHandle handle ? handle : null;
        // With three or more builds used in this run, source changes are refused before any
        // document read or approval prompt.
        if (run != null && run.cadBuilds() >= 3) return ToolResult.error("CAD_CORRECTION_LIMIT: no further source mutation permitted in this run.");
        Map<String, Object> existing = documents.get(id);
        long version = args.path("expectedVersion").asLong();
        // A compare-and-set guard: the caller's expectedVersion must equal the stored
        // documentVersion, for example 4 against 4. Otherwise the caller must read again before
        // saving.
        if (CadDocumentService.number(existing.get("documentVersion")) != version) {
            return ToolResult.error("revision_conflict: read the current CAD document before saving.");
        }
        String action = args.path("action").asText();
        // A patch is applied to the stored cadCode, with missing code treated as an empty string,
        // so patching empty source can only fail with patch_not_found.
        String code = "patchSource".equals(action)
                ? replaceSource(String.valueOf(existing.getOrDefault("cadCode", "")),
                        args.path("old_string").asText(), args.path("new_string").asText())
                : args.path("code").asText();
        // This is a plain substring test, so ** inside a comment or a string literal is rejected
        // too.
        if (code.contains("**")) {
            return ToolResult.error("CAD_INVALID_SOURCE: use Math.pow(base, exponent) instead of the ** operator; the host rejects unary/exponentiation precedence.");
        }
        // Leaving out assembly keeps the stored one, or an empty map if none is stored.
        Map<String, Object> assembly = args.has("assembly")
                ? MAPPER.convertValue(args.get("assembly"), new TypeReference<>() {}) : assembly(existing);
        // The hash covers code and assembly, plus template id, version and params hash for a
        // feature. An approval therefore matches only this exact content.
        String source = feature == null
                ? identity(Map.of("code", code, "assembly", assembly))
                : identity(Map.of("code", code, "assembly", assembly, "templateId", feature.templateId(),
                        "templateVersion", feature.templateVersion(), "paramsHash", feature.paramsHash()));
        // A feature save is approved under the applyFeature permission key even though it reaches
        // here as a patchSource. The target looks like "<id>:version=4:source=<64 hex>".
        if (!approve(ctx, feature == null ? action : "applyFeature", id, "version=" + version + ":source=" + source)) {
            return ToolResult.error("CAD_NOT_APPROVED: save rejected; do not retry without user consent.");
        }
        // The budget is checked again after approval, so a limit reached while approval was
        // pending still blocks the write.
        if (run != null && run.cadBuilds() >= 3) return ToolResult.error("CAD_CORRECTION_LIMIT: no further source mutation permitted in this run.");
        Map<String, Object> saved = feature == null ? documents.saveSource(id, code, version, assembly)
                : documents.saveSourceWithFeature(id, code, version, assembly, feature);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("action", action);
        result.put("documentVersion", saved.get("documentVersion"));
        result.put("revisionId", saved.get("cadRevision"));
        result.put("sourceHash", saved.get("cadSourceHash"));
        // The edit receipt compares the code read before saving with the cadCode the service
        // returned, under the file name main.js.
        result.put("sourceEdit", SourceEditReceipt.of("main.js", "javascript",
                String.valueOf(existing.getOrDefault("cadCode", "")), String.valueOf(saved.get("cadCode"))));
        return ToolResult.success("CAD source saved", MAPPER.writeValueAsString(result));
    }

    /**
     * Compiles a registry template into a unique source patch, then reuses save with a synthetic
     * patchSource request. The feature therefore goes through the same version check, ** rule,
     * approval and build-budget checks as a manual patch.
     */
    private ToolResult applyFeature(String id, JsonNode args, ToolContext ctx) throws Exception {
        Map<String, Object> existing = documents.get(id);
        long expectedVersion = args.path("expectedVersion").asLong();
        // The version is checked here before compiling, and again inside save against a fresh
        // read.
        if (CadDocumentService.number(existing.get("documentVersion")) != expectedVersion) {
            return ToolResult.error("revision_conflict: read the current CAD document before applying a feature.");
        }
        // Features already recorded on the document are passed to compile; a value that is not a
        // list counts as none.
        List<?> used = existing.get("cadFeaturesUsed") instanceof List<?> list ? list : List.of();
        CadFeatureRegistry.Compilation feature = features.compile(
                String.valueOf(existing.getOrDefault("cadCode", "")), used, args.path("templateId").asText(),
                args.path("version").asInt(), MAPPER.convertValue(args.get("params"), new TypeReference<>() {}),
                args.path("baseMeshName").asText(), args.path("semanticPartId").asText());
        // old_string and new_string come from the compiled feature, and replaceSource in save
        // still requires old_string to occur exactly once in the stored code.
        ObjectNode patch = MAPPER.createObjectNode();
        patch.put("action", "patchSource");
        patch.put("expectedVersion", expectedVersion);
        patch.put("old_string", feature.oldString());
        patch.put("new_string", feature.newString());
        ToolResult saved = save(id, patch, ctx, feature);
        // Errors from save, such as a conflict, a denial or the budget limit, are returned
        // unchanged.
        if (saved.isError()) return saved;
        ObjectNode out = MAPPER.createObjectNode();
        out.put("action", "applyFeature");
        out.put("templateId", feature.templateId());
        out.put("templateVersion", feature.templateVersion());
        out.put("featureId", feature.featureId());
        out.put("cutterName", feature.cutterName());
        out.put("paramsHash", feature.paramsHash());
        out.put("printNote", feature.printNote());
        // save's output is parsed again so its version, revision, hash and edit receipt can be
        // copied into the feature response.
        var savedFields = MAPPER.readTree(saved.output());
        for (String field : List.of("documentVersion", "revisionId", "sourceHash", "sourceEdit")) {
            out.set(field, savedFields.get(field));
        }
        // save's metadata and attachments are kept, and only the output text is replaced.
        return new ToolResult("CAD feature applied", saved.metadata(), MAPPER.writeValueAsString(out), saved.attachments());
    }

    /**
     * Same pattern as save: argument checks, the build budget, the version check and approval,
     * then the budget again. It then asks the service for a new reference asset and does not touch
     * the source.
     */
    private ToolResult derive(String id, JsonNode args, ToolContext ctx) throws Exception {
        // Only the shape of referenceId and the fact that crop is an array are checked here; the
        // crop values and the mask are left to the service.
        if (!args.path("referenceId").isTextual() || !args.path("referenceId").asText().matches("[a-f0-9]{64}")
                || !args.path("crop").isArray()) {
            return ToolResult.error("CAD_INVALID_ARGS: deriveReference requires a declared referenceId and crop.");
        }
        CopilotRunHandle run = ctx.extra().get("codingRun") instanceof CopilotRunHandle handle ? handle : null;
        if (run != null && run.cadBuilds() >= 3) {
            return ToolResult.error("CAD_CORRECTION_LIMIT: no further source mutation permitted in this run.");
        }
        long version = args.path("expectedVersion").asLong();
        // The stored documentVersion is read fresh for the compare-and-set check.
        if (CadDocumentService.number(documents.get(id).get("documentVersion")) != version) {
            return ToolResult.error("revision_conflict: read before deriving a reference.");
        }
        // The approval hash covers the whole argument object, sorted by key, so changing crop,
        // mask, referenceId or expectedVersion needs a new approval.
        if (!approve(ctx, "deriveReference", id, "version=" + version + ":asset="
                + identity(MAPPER.convertValue(args, Map.class)))) {
            return ToolResult.error("CAD_NOT_APPROVED: reference derivation rejected; do not retry without user consent.");
        }
        if (run != null && run.cadBuilds() >= 3) {
            return ToolResult.error("CAD_CORRECTION_LIMIT: no further source mutation permitted in this run.");
        }
        // mask is passed on only when given; otherwise the options hold crop alone.
        Map<String, Object> options = new LinkedHashMap<>();
        options.put("crop", MAPPER.convertValue(args.path("crop"), List.class));
        if (args.has("mask")) options.put("mask", MAPPER.convertValue(args.path("mask"), List.class));
        Map<String, Object> result = documents.deriveReference(id, args.path("referenceId").asText(), version, options);
        // The reported documentVersion comes from the project map that the service returns, not
        // from the version read earlier.
        Map<String, Object> project = MAPPER.convertValue(result.get("project"), new TypeReference<>() {});
        return ToolResult.success("CAD reference derived; source not executed", MAPPER.writeValueAsString(Map.of(
                "documentVersion", project.get("documentVersion"), "reference", result.get("reference"))));
    }

    /**
     * Replaces exactly one literal occurrence. Searching again from index+1 also catches
     * overlapping matches: for "aaa" with old "aa", a second match at 1 makes it ambiguous. The
     * 512000 limit is checked in UTF-8 bytes on the result, so multibyte text can exceed it with
     * fewer chars.
     */
    private String replaceSource(String code, String oldString, String newString) {
        int index = code.indexOf(oldString);
        if (index < 0) throw new IllegalArgumentException("patch_not_found: read the current source and use an exact fragment.");
        if (code.indexOf(oldString, index + 1) >= 0) throw new IllegalArgumentException("patch_ambiguous: include more unchanged context so old_string occurs exactly once.");
        String result = code.substring(0, index) + newString + code.substring(index + oldString.length());
        if (result.getBytes(StandardCharsets.UTF_8).length > 512000) throw new IllegalArgumentException("Source byte budget exceeded");
        return result;
    }

    /**
     * Checks the version and the budget, asks approval on a hash that includes the stored
     * revision, reserves a build slot, then requests the build and waits for it. A successful
     * build also gets its snapshot receipt and print summary.
     */
    private ToolResult build(String id, long version, ToolContext ctx) throws Exception {
        Map<String, Object> existing = documents.get(id);
        if (CadDocumentService.number(existing.get("documentVersion")) != version) {
            return ToolResult.error("revision_conflict: read the current CAD document before building.");
        }
        CopilotRunHandle run = ctx.extra().get("codingRun") instanceof CopilotRunHandle handle ? handle : null;
        // The limit counts builds reserved in the run, three in total.
        if (run != null && run.cadBuilds() >= 3) return ToolResult.error("CAD_CORRECTION_LIMIT: one initial build plus two corrective rebuilds per run; report remaining mismatches.");
        // A missing cadRevision is hashed as "legacy", so the approval is tied to code, assembly
        // and revision together.
        String source = identity(Map.of("code", existing.getOrDefault("cadCode", ""), "assembly", assembly(existing),
                "revisionId", existing.getOrDefault("cadRevision", "legacy")));
        if (!approve(ctx, "build", id, "version=" + version + ":source=" + source)) {
            return ToolResult.error("CAD_NOT_APPROVED: build rejected; do not retry without user consent.");
        }
        // The slot is reserved only after approval; a false return means the budget ran out in the
        // meantime.
        if (run != null && !run.reserveCadBuild()) return ToolResult.error("CAD_CORRECTION_LIMIT: no further build permitted in this run.");
        CadBuild requested;
        // If the request itself throws, the reserved slot is given back before the exception
        // reaches execute's handler.
        try {
            requested = documents.requestBuild(id, version);
        } catch (Exception e) {
            if (run != null) run.releaseCadBuild();
            throw e;
        }
        // Last known state of the requested build, reported if waiting fails.
        CadBuild feedback = requested;
        try {
            // The requested build is handed to awaitBuild, and its returned state replaces
            // feedback before the result is shaped.
            CadBuild completed = documents.awaitBuild(id, requested);
            feedback = completed;
            ToolResult result = buildResult(completed, true, null);
            // A non-succeeded end state goes back as buildResult's error-shaped result, with no
            // snapshot or print data.
            if (!"succeeded".equals(completed.status())) return result;
            JsonNode output = MAPPER.readTree(result.output());
            Map<String, Object> receipt = documents.snapshot(id, completed);
            ((ObjectNode) output).set("snapshot", MAPPER.valueToTree(receipt));
            ((ObjectNode) output).set("print", MAPPER.valueToTree(documents.printSummary(id, completed)));
            return new ToolResult("CAD build status", Map.of("cadSnapshot", receipt),
                    MAPPER.writeValueAsString(output), List.of());
        } catch (Exception e) {
            // If the wait fails, the current build is read again and used only when it has the
            // same buildId, so a newer build is never reported as this one.
            try {
                CadBuild current = documents.currentBuild(id);
                if (current != null && requested.buildId().equals(current.buildId())) feedback = current;
            } catch (Exception ignored) { /* keep the last known state */ }
            // The waitError is the exception message, or its simple class name when the message is
            // null.
            return buildResult(feedback, true, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        } finally {
            // Only interruptions before source execution give the reserved build back;
            // timeout/restart may overlap host work.
            if (run != null && "interrupted".equals(feedback.status()) && (
                    "build_host_unavailable".equals(feedback.error())
                    || feedback.error() != null && feedback.error().startsWith("build_claim_rejected:"))) {
                run.releaseCadBuild();
            }
        }
    }

    /**
     * With no build, or a terminal one, the status is returned without asking approval. Otherwise
     * the approval is tied to build id, base version, revision and source hash before the build is
     * finished as cancelled.
     */
    private ToolResult cancel(String id, ToolContext ctx) throws Exception {
        CadBuild current = documents.currentBuild(id);
        if (current == null || current.terminal()) return buildResult(current, false, null);
        String source = "build=" + current.buildId() + ":version=" + current.baseVersion()
                + ":revision=" + current.revisionId() + ":source=" + current.sourceHash();
        if (!approve(ctx, "cancel", id, source)) {
            return ToolResult.error("CAD_NOT_APPROVED: cancel rejected; do not retry without user consent.");
        }
        // finish gets the build and host request identifiers, with "cancelled" as both status and
        // error.
        return buildResult(documents.finish(id, current.buildId(), current.hostRequestId(), "cancelled", "cancelled"), false, null);
    }

    /**
     * Asks the service for a normalized preview of the new spec. If the preview reports a change,
     * the user must both answer the prompt and have an explicit confirmation consumed for exactly
     * this permission and target. An unchanged spec saves with no prompt.
     */
    private ToolResult saveSpecApproved(String id, JsonNode args, ToolContext ctx) throws Exception {
        long version = args.path("expectedVersion").asLong();
        Map<String, Object> spec = MAPPER.convertValue(args.get("spec"), new TypeReference<>() {});
        Map<String, Object> preview = documents.previewSpec(id, version, spec);
        // The proposal token is kept only when it is a String; otherwise null goes to saveSpec and
        // nothing is discarded afterwards.
        String confirmationId = preview.get("confirmationId") instanceof String token ? token : null;
        try {
            if (Boolean.TRUE.equals(preview.get("changed"))) {
                // The target ties project, version, base and new spec hashes and the proposal
                // token together, so a confirmation cannot be reused for a different diff.
                String target = id + ":version=" + version + ":baseSpec=" + preview.get("baseSpecHash")
                        + ":spec=" + preview.get("specHash") + ":proposal=" + confirmationId;
                String permission = "cad:saveSpec:" + target;
                // Only the two hashes and the before and after content are shown in the prompt.
                LinkedHashMap<String, Object> displayed = new LinkedHashMap<>();
                for (String field : List.of("baseSpecHash", "specHash", "before", "after")) {
                    displayed.put(field, preview.get(field));
                }
                // Blanket approval is not enough; an explicit confirmation of this exact diff must be consumed.
                if (specApprovals == null || !ctx.permissionAsker().ask(permission, target,
                        "CAD_SPEC_CHANGE\n" + MAPPER.writeValueAsString(displayed))
                        || !specApprovals.consumeExplicitConfirmation(permission, target)) {
                    return ToolResult.error("CAD_NOT_APPROVED: requirement changes need explicit confirmation of this diff; blanket approval is insufficient.");
                }
            }
            // The confirmationId from the preview goes with the save, even when no prompt was
            // needed.
            Map<String, Object> saved = documents.saveSpec(id, version, spec, confirmationId);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("documentVersion", saved.get("documentVersion"));
            result.put("spec", saved.get("cadSpec"));
            // The saved project's manifest is returned with the confirmed spec.
            result.put("manifest", documents.manifestOf(saved));
            return ToolResult.success("CAD requirements confirmed and saved", MAPPER.writeValueAsString(result));
        } finally {
            // The preview token is discarded on every exit: a save, a denial or an exception.
            if (confirmationId != null) documents.discardSpecPreview(id, confirmationId);
        }
    }

    /**
     * Example: action build with target "p1:version=4:source=ab…" gives the permission key
     * "cad:build:p1:version=4:source=ab…" and a human-readable prompt.
     */
    private boolean approve(ToolContext ctx, String action, String id, String source) {
        String target = id + ":" + source;
        return ctx.permissionAsker().ask("cad:" + action + ":" + target, target,
                "AI requests permission to " + action + " CAD project " + id + " (" + source + ").");
    }

    /**
     * Turns a build (or null) into the status JSON. A null build reports not_requested with
     * success and terminal both false. When requireSuccess is set, any non-succeeded status or a
     * waitError returns a result with error metadata instead of success.
     */
    private ToolResult buildResult(CadBuild build, boolean requireSuccess, String waitError) throws Exception {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", build == null ? "not_requested" : build.status());
        boolean succeeded = build != null && "succeeded".equals(build.status());
        result.put("success", succeeded);
        result.put("terminal", build != null && build.terminal());
        if (build != null) {
            result.put("buildId", build.buildId());
            result.put("sourceHash", build.sourceHash());
            result.put("buildSpecHash", build.buildSpecHash());
            result.put("revisionId", build.revisionId());
            result.put("baseVersion", build.baseVersion());
            result.put("stats", build.stats());
            result.put("glb", build.glb());
            result.put("error", build.error());
            // Guidance is added only for interrupted builds with an error code; an unknown code
            // gets none, and the raw error stays in the output.
            if ("interrupted".equals(build.status()) && build.error() != null) {
                // Keep these operational cases distinct from a source or geometry error.
                String guidance = switch (build.error()) {
                    case "build_host_unavailable" -> "No browser host claimed this build; the source was not executed. "
                            + "Do not rebuild or edit the source to fix this. Ask the user to reopen the CAD workbench, "
                            + "check execution authorization and resolve any unsaved draft before retrying.";
                    case "build_host_timeout" -> "A browser host claimed this build but did not finish before the "
                            + "deadline. Execution may have started; this is not a confirmed source error. Report the "
                            + "host interruption and ask the user to check the CAD workbench before retrying.";
                    case "build_service_restarted" -> "The service restarted during this build. Execution is "
                            + "unconfirmed. Do not claim success or automatically rebuild; ask the user to reopen the CAD workbench.";
                    default -> build.error().startsWith("build_claim_rejected:")
                            ? "The host claim was rejected before source execution. Read the current CAD document and resolve "
                            + "the reported version, source or reference conflict before requesting another build."
                            : null;
                };
                if (guidance != null) result.put("guidance", guidance);
            }
        }
        // waitError is always reported, but it fills "error" only when the build itself had none.
        if (waitError != null) {
            result.put("waitError", waitError);
            if (result.get("error") == null) result.put("error", waitError);
        }
        if (requireSuccess && (!succeeded || waitError != null)) {
            // Example: a queued build with requireSuccess and no error gets the fixed
            // "queued/running is not success" message.
            if (result.get("error") == null) result.put("error", "Build did not succeed; queued/running is not success.");
            return new ToolResult("CAD build not successful", Map.of("error", true), MAPPER.writeValueAsString(result), List.of());
        }
        return ToolResult.success("CAD build status", MAPPER.writeValueAsString(result));
    }

    /**
     * Builds the read view. Model metadata leaves out its code, spec versions are the keys of the
     * history map, and each sealed version is reduced to fixed field lists. Entries that are not
     * maps, or whose version is not a nonnegative long, are skipped.
     */
    private Map<String, Object> document(Map<String, Object> project) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("documentVersion", CadDocumentService.number(project.get("documentVersion")));
        result.put("code", project.getOrDefault("cadCode", ""));
        result.put("assembly", assembly(project));
        result.put("revisionId", project.get("cadRevision"));
        result.put("sourceHash", project.get("cadSourceHash"));
        result.put("references", project.getOrDefault("cadReferences", List.of()));
        result.put("featuresUsed", project.getOrDefault("cadFeaturesUsed", List.of()));
        result.put("spec", project.get("cadSpec"));
        result.put("specVersions", project.get("cadSpecHistory") instanceof Map<?, ?> history
                ? List.copyOf(history.keySet()) : List.of());
        // When there is no model map, model and stats are explicit nulls and no inspectionView is
        // added.
        Object model = project.get("cadModel");
        if (model instanceof Map<?, ?> modelMap) {
            Map<String, Object> metadata = new LinkedHashMap<>();
            // The model's own code copy is dropped so that read shows source only once, under
            // "code".
            modelMap.forEach((key, value) -> { if (!"code".equals(key)) metadata.put(String.valueOf(key), value); });
            result.put("model", metadata);
            result.put("stats", modelMap.get("stats"));
            result.put("inspectionView", documents.inspectionOf(project));
        } else {
            result.put("model", null);
            result.put("stats", null);
        }
        List<Map<String, Object>> candidates = new ArrayList<>();
        if (project.get("cadVersions") instanceof List<?> versions) {
            for (Object entry : versions) {
                if (!(entry instanceof Map<?, ?> sealed)) continue;
                JsonNode version = MAPPER.valueToTree(sealed.get("version"));
                // The version is converted to a JsonNode so integers, longs and other numeric
                // types are checked the same way.
                if (!version.isIntegralNumber() || !version.canConvertToLong() || version.asLong() < 0L) continue;
                Map<String, Object> candidate = new LinkedHashMap<>();
                for (String field : List.of("version", "revisionId", "sourceHash", "geometryArtifactHash",
                        "buildSpecHash", "evaluationId", "builtAt", "restoredFrom", "restoredAt")) {
                    if (sealed.containsKey(field)) candidate.put(field, sealed.get(field));
                }
                Map<String, Object> receipt = new LinkedHashMap<>();
                List<Map<String, Object>> views = new ArrayList<>();
                // Only the listed snapshot fields are copied; images keep just their file
                // metadata, not contents.
                if (sealed.get("snapshot") instanceof Map<?, ?> saved) {
                    for (String field : List.of("available", "reason", "renderContract", "buildId",
                            "revisionId", "sourceHash", "geometryArtifactHash")) {
                        if (saved.containsKey(field)) receipt.put(field, saved.get(field));
                    }
                    if (saved.get("images") instanceof List<?> images) {
                        for (Object image : images) {
                            if (!(image instanceof Map<?, ?> file)) continue;
                            Map<String, Object> view = new LinkedHashMap<>();
                            for (String field : List.of("view", "fileId", "fileName", "fileType", "fileSize")) {
                                if (file.containsKey(field)) view.put(field, file.get(field));
                            }
                            views.add(view);
                        }
                    }
                }
                // Also applies when a snapshot map exists but has none of the listed fields.
                // images is then always set, as an empty list if nothing was found.
                if (receipt.isEmpty()) receipt.putAll(Map.of("available", false, "reason", "snapshot_not_supplied"));
                receipt.put("images", views);
                candidate.put("snapshot", receipt);
                // The print summary keeps hashes, sizes and gate status, and gets gateReasons only
                // when the nested report has a non-null value for them.
                if (sealed.get("print") instanceof Map<?, ?> print) {
                    Map<String, Object> summary = new LinkedHashMap<>();
                    for (String field : List.of("stlHash", "threeMfHash", "stlBytes", "threeMfBytes",
                            "printGeometryHash", "gateStatus")) {
                        if (print.containsKey(field)) summary.put(field, print.get(field));
                    }
                    if (print.get("report") instanceof Map<?, ?> report && report.get("gateReasons") != null) {
                        summary.put("gateReasons", report.get("gateReasons"));
                    }
                    candidate.put("print", summary);
                }
                candidates.add(candidate);
            }
        }
        result.put("versions", candidates);
        return result;
    }

    /**
     * A stored assembly that is not a map becomes an empty map. A map is cast as-is, so its key
     * types are not checked.
     */
    private Map<String, Object> assembly(Map<String, Object> project) {
        return project.get("cadAssembly") instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    /**
     * Gives 64 lowercase hex chars of SHA-256 over MAPPER's key-sorted JSON bytes, so equal map
     * content always gives the same identity.
     */
    private String identity(Map<String, Object> source) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(MAPPER.writeValueAsBytes(source)));
    }
}
