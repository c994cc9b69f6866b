/*
 * Wraps another agent definition and adds per-run behaviour to it; most getters simply forward to
 * the delegate. Each step refreshes a settings snapshot, and the wrapped run policy uses it to
 * inject skill-loading tool calls before the model runs. Skill and snapshot tool results then
 * update the shared maps and the pending queue. For the "cad" and "imageGrade" profiles, the next
 * step turns queued snapshot receipts into image observations under a shared image budget, and
 * finishing is refused while deferred images remain. The "cad" profile also caps builds and
 * invalid-argument retries through the run handle.
 */
package com.mivelor.server.copilot;

import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.agent.ModelConfig;
import com.aliyun.odps.agentic.agent.ReasoningOptions;
import com.aliyun.odps.agentic.llm.Model;
import com.aliyun.odps.agentic.mcp.McpServerConfig;
import com.aliyun.odps.agentic.memory.MemoryConfig;
import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Session;
import com.aliyun.odps.agentic.permission.Rule;
import com.aliyun.odps.agentic.session.RunPolicy;
import com.aliyun.odps.agentic.session.ToolBatchExecutor;
import com.aliyun.odps.agentic.skill.SkillConfig;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.aigc.CadSnapshotService;
import com.mivelor.server.aigc.ImageGradeDocumentService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/** Per-request settings snapshot view plus live skill-loading state for one run. */
public final class CopilotRunAgent implements AgentDef {
    /**
     * Shared mapper with three uses: building the skill call input, reading the "action" of CAD
     * calls, and converting snapshot metadata into String-keyed maps.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private final AgentDef delegate;
    private final CopilotSettingsService settings;
    /**
     * The profile selects extra behaviour: "cad" and "imageGrade" enable image observations and
     * finish deferral, and "cad" also adds build limits and system prompt text.
     */
    private final String conversationId, runId, profile;
    /**
     * Stays null when the first constructor is used; every use checks for null, so the CAD limits,
     * image-grade observation recording and the "codingRun" context entry are then skipped.
     */
    private CopilotRunHandle run;
    /**
     * Maps each injected skill call id to its catalog item until afterToolBatch sees the matching
     * result and removes it.
     */
    private final Map<String, CopilotSettingsService.CatalogItem> loading = new HashMap<>();
    /**
     * Maps skill name to the digest last loaded without error; a catalog item whose digest differs
     * from this is loaded again.
     */
    private final Map<String, String> loaded = new HashMap<>();
    /**
     * publishedSnapshot is compared by reference with snapshot, so settings are published once for
     * each snapshot object fetched, not once per run.
     */
    private CopilotSettingsService.RequestSnapshot snapshot, publishedSnapshot;
    private CadImageInput cadImages;
    private CadSnapshotService cadSnapshots;
    private ImageGradeImageInput imageGradeImages;
    /**
     * Set by the latest beforeStep when reference images did not fit the image budget;
     * beforeFinish reads it to keep the run going.
     */
    private boolean deferredImages;
    /**
     * Snapshot receipts collected from tool results; each beforeStep consumes them and refills the
     * queue with only the deferred remainder.
     */
    private final List<Map<String, Object>> pendingSnapshots = new ArrayList<>();

    public CopilotRunAgent(AgentDef delegate, CopilotSettingsService settings,
                           String conversationId, String runId, String profile) {
        this.delegate = delegate; this.settings = settings;
        this.conversationId = conversationId; this.runId = runId; this.profile = profile;
    }

    /**
     * Takes the run id from the handle, so the handle must be non-null here.
     */
    public CopilotRunAgent(AgentDef delegate, CopilotSettingsService settings,
                           String conversationId, CopilotRunHandle run, String profile) {
        this(delegate, settings, conversationId, run.runId, profile);
        this.run = run;
    }

    /**
     * Same as the full constructor with no image-grade input.
     */
    public CopilotRunAgent(AgentDef delegate, CopilotSettingsService settings,
                           String conversationId, CopilotRunHandle run, String profile,
                           CadImageInput cadImages, CadSnapshotService cadSnapshots) {
        this(delegate, settings, conversationId, run, profile, cadImages, cadSnapshots, null);
    }

    public CopilotRunAgent(AgentDef delegate, CopilotSettingsService settings,
                           String conversationId, CopilotRunHandle run, String profile,
                           CadImageInput cadImages, CadSnapshotService cadSnapshots,
                           ImageGradeImageInput imageGradeImages) {
        this(delegate, settings, conversationId, run, profile);
        this.cadImages = cadImages;
        this.cadSnapshots = cadSnapshots;
        this.imageGradeImages = imageGradeImages;
    }

    /**
     * Always fetches a fresh snapshot and replaces the current one, so the next
     * getReasoningOptions call sees a different object and publishes again.
     */
    public Optional<Model> getRequestModel() {
        snapshot = settings.requestSnapshot(conversationId, profile);
        return Optional.of(snapshot.model());
    }

    /**
     * Lazily fetches a snapshot when none has been taken yet; beforeStep and getRequestModel
     * replace it later.
     */
    private CopilotSettingsService.RequestSnapshot currentSnapshot() {
        if (snapshot == null) snapshot = settings.requestSnapshot(conversationId, profile);
        return snapshot;
    }

    @Override public ReasoningOptions getReasoningOptions() {
        var current = currentSnapshot().settings();
        var effective = current.effective();
        // Publishes the applied settings only the first time a given snapshot object is seen here.
        if (publishedSnapshot != snapshot) {
            settings.publishApplied(runId, conversationId, current, effective);
            publishedSnapshot = snapshot;
        }
        return effective.options();
    }

    @Override public RunPolicy getRunPolicy() {
        RunPolicy policy = delegate.getRunPolicy();
        return new RunPolicy() {
            @Override public FinishDecision beforeFinish(
                    Session session, AgentDef agent,
                    Message candidate,
                    List<Message> history) {
                // Deferral is checked only when the delegate would accept the finish; a rejection
                // from the delegate is returned unchanged.
                FinishDecision decision = policy.beforeFinish(session, agent, candidate, history);
                if (decision.accepted() && ("cad".equals(profile) || "imageGrade".equals(profile))
                        && (deferredImages || !pendingSnapshots.isEmpty())) {
                    // Example: in the "cad" profile, if the last beforeStep left two receipts in
                    // pendingSnapshots, the run continues so the next step can deliver those
                    // images.
                    return FinishDecision.continueWith(
                            "Requested visual evidence was deferred by this step's shared image budget. "
                                    + "The remaining observations will be supplied at the next step. "
                                    + "Inspect them before concluding; do not repeat snapshot requests.");
                }
                return decision;
            }

            @Override public List<MessagePart.ToolCallPart> beforeModelCall(
                    Session session, AgentDef agent,
                    List<Message> history) {
                var current = currentSnapshot().settings();
                List<MessagePart.ToolCallPart> calls = new ArrayList<>();
                // Every skill selected in the current settings must appear in the catalog, or the
                // step fails with IllegalStateException.
                for (String name : current.skills()) {
                    var skill = current.catalog().stream()
                            .filter(item -> name.equals(item.name())).findFirst()
                            .orElseThrow(() -> new IllegalStateException("Selected skill is unavailable: " + name));
                    // Skips a skill already loaded with the same digest; a never-loaded skill or a
                    // changed digest gets a new call.
                    if (skill.digest().equals(loaded.get(name))) continue;
                    // A random call id lets afterToolBatch tell these injected calls apart from
                    // other tool results.
                    String callId = "skill-" + UUID.randomUUID();
                    loading.put(callId, skill);
                    calls.add(new MessagePart.ToolCallPart(callId, "skill",
                            JSON.createObjectNode().put("name", name).toString(),
                            Map.of("skillDigest", skill.digest())));
                }
                // Any needed skill call replaces the delegate's own pre-model calls for this step;
                // the delegate is consulted only when nothing needs loading.
                return calls.isEmpty() ? policy.beforeModelCall(session, agent, history) : calls;
            }

            @Override public ToolBatchDecision afterToolBatch(
                    Session session, AgentDef agent,
                    Message assistant,
                    List<MessagePart.ToolResultPart> results,
                    List<Message> history) {
                for (MessagePart.ToolResultPart result : results) {
                    // Removing the entry means each call id is handled once; results that were not
                    // skill loads find no entry and are skipped.
                    var selected = loading.remove(result.callID());
                    if (selected == null) continue;
                    if (result.isError()) {
                        // A failed skill load aborts the run instead of continuing without the
                        // skill.
                        throw new IllegalStateException("Skill loading failed: " + selected.name());
                    }
                    // Records the digest only after a successful result, so a skill that is still
                    // loading is not marked as loaded.
                    loaded.put(selected.name(), selected.digest());
                }
                // Receipts are queued only when the matching service is present, so the pending
                // queue stays empty without it.
                if ("cad".equals(profile) && cadSnapshots != null) {
                    for (MessagePart.ToolResultPart result : results) {
                        if ("cad".equals(result.name()) && !result.isError()
                                && result.metadata().get("cadSnapshot") instanceof Map<?, ?> snapshot) {
                            pendingSnapshots.add(JSON.convertValue(snapshot,
                                    new TypeReference<>() {}));
                        }
                    }
                } else if ("imageGrade".equals(profile) && imageGradeImages != null) {
                    for (MessagePart.ToolResultPart result : results) {
                        if ("imageGrade".equals(result.name()) && !result.isError()
                                && result.metadata().get("imageGradeSnapshot") instanceof Map<?, ?> snapshot) {
                            pendingSnapshots.add(JSON.convertValue(snapshot,
                                    new TypeReference<>() {}));
                        }
                    }
                }
                // The delegate still sees the full result batch after local bookkeeping.
                return policy.afterToolBatch(session, agent, assistant, results, history);
            }

            @Override public List<List<MessagePart>> beforeStep(
                    Session session, AgentDef agent,
                    List<Message> history) {
                // Re-reads settings at the start of each step so changes made between steps take
                // effect; the new object also triggers publication again.
                snapshot = settings.requestSnapshot(conversationId, profile);
                List<List<MessagePart>> observations =
                        new ArrayList<>(policy.beforeStep(session, agent, history));
                if ("cad".equals(profile)) {
                    try {
                        // The project id comes from the tool context extras; a non-String value
                        // fails the cast and is wrapped below.
                        String projectId = (String) getToolContextExtra()
                                .get("__copilot_cad_project_id__");
                        if (cadImages != null || cadSnapshots != null) {
                            // The snapshot service's budget is used when it exists, so reference
                            // images and snapshot views draw from one allowance.
                            var imageBudget = cadSnapshots != null
                                    ? cadSnapshots.newImageBudget()
                                    : cadImages.newImageBudget();
                            // Reserves budget for the images the delegate already added, counting
                            // them across all groups. Example: groups holding 1 and 2 images
                            // reserve 3.
                            imageBudget.reserve((int) observations.stream().flatMap(List::stream)
                                    .filter(MessagePart.ImagePart.class::isInstance).count());
                            // Reset before recomputing, so when no reference input is set the flag
                            // ends the step false.
                            deferredImages = false;
                            if (cadImages != null) {
                                var referenceObservations = cadImages.observations(
                                        history, snapshot.aiConfig(), projectId, imageBudget);
                                observations.addAll(referenceObservations.parts());
                                deferredImages = referenceObservations.deferred();
                            }
                            List<Map<String, Object>> remainingSnapshots = new ArrayList<>();
                            // The queue fills only when cadSnapshots is non-null, so this loop
                            // does not run when cadSnapshots is null.
                            for (Map<String, Object> receipt : pendingSnapshots) {
                                var visual = cadSnapshots.observation(
                                        projectId, receipt, snapshot.aiConfig(), imageBudget);
                                observations.add(visual.parts());
                                // Re-queue deferred views in batches of four per snapshot request.
                                for (int offset = 0; offset < visual.deferredViews().size();
                                     offset += 4) {
                                    // Each re-queued receipt copies the original and overrides
                                    // only "requestedViews", keeping its other keys.
                                    Map<String, Object> deferred = new LinkedHashMap<>(receipt);
                                    deferred.put("requestedViews", List.copyOf(visual.deferredViews().subList(
                                            offset,
                                            Math.min(offset + 4,
                                                    visual.deferredViews().size()))));
                                    remainingSnapshots.add(deferred);
                                }
                            }
                            // The queue is replaced with the deferred remainder, which is empty
                            // when every view fit the budget.
                            pendingSnapshots.clear();
                            pendingSnapshots.addAll(remainingSnapshots);
                        }
                    } catch (Exception exception) {
                        throw new IllegalStateException("CAD image preparation failed", exception);
                    }
                } else if ("imageGrade".equals(profile) && imageGradeImages != null) {
                    try {
                        String projectId = (String) getToolContextExtra()
                                .get("__copilot_image_grade_project_id__");
                        // This branch runs only when imageGradeImages is set, so the budget comes
                        // from it alone.
                        var imageBudget = imageGradeImages.newImageBudget();
                        imageBudget.reserve((int) observations.stream().flatMap(List::stream)
                                .filter(MessagePart.ImagePart.class::isInstance).count());
                        deferredImages = false;
                        var referenceObservations = imageGradeImages.observations(
                                history, snapshot.aiConfig(), projectId, imageBudget);
                        observations.addAll(referenceObservations.parts());
                        deferredImages = referenceObservations.deferred();
                        List<Map<String, Object>> remainingSnapshots = new ArrayList<>();
                        for (Map<String, Object> receipt : pendingSnapshots) {
                            var visual = imageGradeImages.snapshot(
                                    projectId, receipt, snapshot.aiConfig(), imageBudget);
                            observations.addAll(visual.parts());
                            // The receipt's image entries, used both for recording visible frames
                            // and for rebuilding a deferred receipt.
                            List<Map<String, Object>> images = ImageGradeDocumentService.entries(
                                    receipt, "images");
                            // Visibility is recorded only with a run handle and a numeric
                            // documentVersion on the receipt.
                            if (run != null && receipt.get("documentVersion") instanceof Number version) {
                                Set<String> visibleFrames = new HashSet<>();
                                for (Map<String, Object> image : images) {
                                    // A frame counts as visible only if its image has no crop and
                                    // its id was shown this step; the frame's "target" is
                                    // recorded.
                                    if (image.get("crop") == null && visual.visibleImageIds()
                                            .contains(String.valueOf(image.get("imageId")))) {
                                        visibleFrames.add(String.valueOf(image.get("target")));
                                    }
                                }
                                run.recordImageGradeObservation(version.longValue(), visibleFrames);
                            }
                            if (visual.deferred()) {
                                // A deferred receipt keeps only the image entries whose ids were
                                // deferred, so images already shown are not requested again.
                                Map<String, Object> deferred = new LinkedHashMap<>(receipt);
                                deferred.put("images", images.stream().filter(image ->
                                        visual.deferredImageIds().contains(String.valueOf(
                                                image.get("imageId")))).toList());
                                remainingSnapshots.add(deferred);
                            }
                        }
                        // Leaves only the deferred receipts for the next step.
                        pendingSnapshots.clear();
                        pendingSnapshots.addAll(remainingSnapshots);
                    } catch (Exception exception) {
                        throw new IllegalStateException(
                                "Image grading visual preparation failed", exception);
                    }
                }
                return observations;
            }

            @Override public Finalization beforeModelCallFinalization(
                    Session session, AgentDef agent,
                    List<Message> history) {
                // Once CAD argument recovery is exhausted, the run is finalized before any further
                // model call.
                Finalization stopped = cadArgumentFinalization();
                return stopped != null ? stopped
                        : policy.beforeModelCallFinalization(session, agent, history);
            }

            @Override public Finalization beforeToolBatch(
                    Session session, AgentDef agent,
                    Message candidate,
                    List<Message> history) {
                Finalization stopped = cadArgumentFinalization();
                if (stopped != null) return stopped;
                // Three or more builds means the initial build plus two corrective rebuilds; only
                // build or source-changing CAD actions then finalize, while other CAD actions pass
                // through.
                if ("cad".equals(profile) && run != null && run.cadBuilds() >= 3) {
                    for (MessagePart part : candidate.parts()) {
                        if (part instanceof MessagePart.ToolCallPart call && "cad".equals(call.name())) {
                            try {
                                // A missing "action" reads as an empty string, which matches none
                                // of the limited actions.
                                String action = JSON.readTree(call.input()).path("action").asText();
                                if (Set.of("build", "patchSource", "saveSource", "deriveReference").contains(action)) {
                                    return new Finalization("cad_correction_limit",
                                            "The runtime limit of one initial build plus two corrective "
                                                    + "rebuilds is exhausted. Do not change source or build "
                                                    + "again in this run. Report verified status, remaining "
                                                    + "mismatches and unavailable visual evidence to the user.");
                                }
                            } catch (IOException exception) {
                                // Input that is not valid JSON fails the step instead of being let
                                // through unchecked.
                                throw new IllegalStateException("Invalid CAD call", exception);
                            }
                        }
                    }
                }
                return policy.beforeToolBatch(session, agent, candidate, history);
            }

            @Override public String terminationReason() {
                // The invalid-arguments reason replaces the delegate's reason once recovery is
                // exhausted in the "cad" profile.
                return "cad".equals(profile) && run != null && run.cadArgumentRecoveryExhausted()
                        ? "cad_invalid_args_limit" : policy.terminationReason();
            }

            // Loop detection is left entirely to the delegate's setting.
            @Override public boolean useBuiltinDoomLoopDetection() {
                return policy.useBuiltinDoomLoopDetection();
            }
        };
    }

    /**
     * Returns null unless the "cad" profile has a run whose argument recovery is exhausted; the
     * message includes the run's bounded detail.
     */
    private RunPolicy.Finalization cadArgumentFinalization() {
        if ("cad".equals(profile) && run != null && run.cadArgumentRecoveryExhausted()) {
            return new RunPolicy.Finalization("cad_invalid_args_limit",
                    "Repeated CAD calls were rejected for unsupported parameters and made no writes. "
                            + "Report the exact unsupported keys from the tool errors (bounded summary: "
                            + run.cadArgumentRecoveryDetail() + "). Preserve earlier successful work "
                            + "and distinguish it from the rejected calls. Stop; do not claim the whole "
                            + "request succeeded or open a new run automatically.");
        }
        return null;
    }

    @Override public String getName() { return delegate.getName(); }
    @Override public String getDescription() { return delegate.getDescription(); }
    @Override public String getSystemPrompt(Function<String, String> provider) {
        String prompt = delegate.getSystemPrompt(provider);
        // Profiles other than "cad" get the delegate's prompt unchanged; "cad" appends workflow
        // guidance after a blank line.
        if (!"cad".equals(profile)) return prompt;
        return prompt + "\n\nCAD edit workflow: for an additive edit, preserve the existing scene and "
                + "establish one\nplacement and dimension plan. Derive repeated component centres from a shared "
                + "origin\nand usable internal dimensions; check their occupied extents and clearances before saving.\n"
                + "After a successful build, validate that result instead of restarting whole-scene planning\n"
                + "or rereading an unchanged document. Correct only a concrete mismatch evidenced by source,\n"
                + "measured bounds or visible images. The corrective rebuild limit is a ceiling, not a target.\n";
    }
    @Override public Optional<String> getExactSystemPrompt() { return delegate.getExactSystemPrompt(); }
    @Override public List<ToolDef> getTools() { return delegate.getTools(); }
    @Override public List<McpServerConfig> getMcpServers() { return delegate.getMcpServers(); }
    @Override public List<SkillConfig> getSkills() { return delegate.getSkills(); }
    @Override public Set<String> getIncludedSkills() { return delegate.getIncludedSkills(); }
    @Override public List<String> getSkillRepositories() { return delegate.getSkillRepositories(); }
    @Override public String getMode() { return delegate.getMode(); }
    @Override public Optional<ModelConfig> getAgentModel() { return delegate.getAgentModel(); }
    @Override public List<Rule> getPermissionRules() { return delegate.getPermissionRules(); }
    @Override public int getMaxSteps() { return delegate.getMaxSteps(); }
    @Override public ModelConfig getModel() { return delegate.getModel(); }
    @Override public Optional<Double> getTemperature() { return delegate.getTemperature(); }
    @Override public Optional<Double> getTopP() { return delegate.getTopP(); }
    @Override public Optional<Boolean> getEnableThinking() { return delegate.getEnableThinking(); }
    @Override public MemoryConfig getMemoryConfig() { return delegate.getMemoryConfig(); }
    @Override public List<String> getInstructionFiles() { return delegate.getInstructionFiles(); }
    @Override public Set<String> getIncludedTools() { return delegate.getIncludedTools(); }
    /**
     * Without a run the delegate's extras are returned as they are; with one, a copy adds the run
     * under "codingRun" and is returned read-only. beforeStep reads project ids through this
     * method.
     */
    @Override public Map<String, Object> getToolContextExtra() {
        if (run == null) return delegate.getToolContextExtra();
        Map<String, Object> extra = new HashMap<>(delegate.getToolContextExtra());
        extra.put("codingRun", run);
        return Collections.unmodifiableMap(extra);
    }
    @Override public boolean hostManagesContextProjection() {
        return delegate.hostManagesContextProjection();
    }
    @Override public boolean propagateLlmFailures() { return delegate.propagateLlmFailures(); }
    @Override public Optional<ToolBatchExecutor> getToolBatchExecutor() {
        return delegate.getToolBatchExecutor();
    }
    @Override public boolean includeBuiltinTools() { return delegate.includeBuiltinTools(); }
    @Override public boolean generateTitle() { return delegate.generateTitle(); }
}
