/*
 * Defines the Spring-managed agent for image grading. It exposes only ImageGradeTool, returns a
 * fixed system prompt, and installs a run policy that decides whether the model may end its turn.
 * The policy reads the per-run handle under "codingRun" and the project id from the context-extras
 * map supplied by CopilotContextHolder. It accepts only when a completion receipt exists and the
 * tool confirms that receipt still matches the current document. In every other case it returns a
 * continuation carrying corrective instructions for the model. The step limit comes from
 * AgentAdvancedConfig and the thinking flag from CopilotThinkingConfig.
 */
package com.mivelor.server.copilot.agent;

import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.agent.ModelConfig;
import com.aliyun.odps.agentic.session.RunPolicy;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.copilot.CopilotContextHolder;
import com.mivelor.server.copilot.CopilotRunHandle;
import com.mivelor.server.copilot.CopilotThinkingConfig;
import com.mivelor.server.copilot.tool.ImageGradeTool;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.springframework.stereotype.Component;

/**
 * A Spring bean is a single shared instance, so its fields hold only injected collaborators.
 * Anything tied to one run is read from the context extras each time the run policy is evaluated.
 */
@Component
public class ImageGradeCopilotAgent implements AgentDef {

    /**
     * The action names, budgets and workflow rules in this text are instructions to the model
     * only. Of all these rules, the code in this class enforces just the completion-receipt
     * requirement, through getRunPolicy.
     */
    private static final String PROMPT = """
        You are the AI image-grading assistant for the current bound project. Reply in the user's language.
        Use only the imageGrade tool and its schema; never invent fields, paths, URLs, project ids, asset ids or hashes.

        NON-NEGOTIABLES
        - The original is immutable. Candidates and previews never change canonical. Writes and exports require approval and the latest
          expectedVersion; on conflict read again. Preserve external edits, complete as rejected, and never overwrite or restore over them.
        - Judge normal real pixels and same-region measurements, not plans, names, receipts or changedRatio alone. If pixels are unavailable
          or NOT visible, say unverified. Metrics are technical signals, never aesthetic scores or a master-level guarantee.
        - Never call a label, bbox, crop, geometric mask or deterministic colour proposal precise semantic segmentation. Pending proposals
          cannot enter a candidate until the user confirms them in the UI; there is no AI confirmation action.

        EFFICIENT WORKFLOW
        1. read capabilities, graph, registered artifacts, candidates, runBudget and legal transitions; then inspect original/current.
        2. Correct before grading. Establish exposure/WB within the existing global search and budget; an intentional warm or colored look is not a cast to remove automatically. State subject, target and protected regions. Search global → local → finish.
        3. Use the fewest real candidates that answer the request. Create alternatives only for genuine artistic choices, not diagnostic
           guesses. Each editGraph is complete and may change only its stage; copy all other source operations. adjustments replaces only
           the nine global sliders. Inspect graphChange for unintended removals.
        4. For reference styles: analyzeReference → matchReference → createCandidates → compareReference. Reference images provide observable targets, not aesthetic proof. Never copy fixed corrections or masks to a different composition; derive a fresh baseline.
        5. After selective edits call verifyCandidate once for original/candidate, optional local normal crop and difference against the
           actual source/parent. After applying, call verifyApplied for original/current together at the latest version. Check changedBounds,
           changedRatioGrid, look-alike spill, clipping, texture and skin. A difference view shows where, not how it looks.
        6. After selective edits, stop when the visual intent is met. Do not force a damaged candidate into canonical.

        MASKS AND SPECIAL OPERATIONS
        - linear/radial/luminance coordinates and bounds are normalized; luminance uses linear light. raster requires a registered hash.
          semanticSelection unavailable means no semantic mask: use explicit geometry or proposeRasterMask, never pretend segmentation.
        - proposeRegions creates pending linear/radial suggestions. For a complex colour-connected region, proposeRasterMask with a label,
          1..8 positiveSeeds, optional negativeSeeds on lookalikes and optional crop. Inspect its actual raster overlay, coverage and bbox;
          it is a deterministic pending proposal, not semantic segmentation. Correct seeds instead of regenerating identical proposals.
        - Blur is local with {mode:gaussian|disc,radius:0..32,highlightGain}; radius is full-resolution pixels and feather belongs to the
          mask. It is not depth-aware. Protect subject detail and boundaries. viewTransform=pbrNeutral is unmasked finish; displayLut is
          finish unmasked or local with a confirmed mask, after viewTransform. Local hard-zero regions must remain unchanged.
        - PBR is a view look, not HDR recovery; LUTs are display-sRGB, not official manufacturer profiles. Never invent a LUT or mask asset.

        COLOUR AND TONE
        - Oklab hue is degrees; HSL saturation multiplies existing chroma and lightness moves a share toward black/white. Use measured
          hue/chroma/lightness and chroma bounds to separate lookalikes. Strong darkening can clip; verify protected texture.
        - For near-neutral input (chroma.p50 < 0.03), do not stack HSL. planColorize only plans: colorGrading seeds chroma, then HSL refines.
          Raster masks weight measurement; luminance masks require a representative sourceCrop for planning statistics.
        - For execution call colorize with expectedVersion, stable goalId and maxRounds≤3. Raster colorize requires both maskId and maskHash=registered artifactHash; never put the hash in maskId or omit maskHash. It checks target gamut, performs bounded internal
          previews, deduplicates existing graphs and persists only the best candidate. accepted=false means mask/target/quality needs one
          correction; never reproduce preview rounds as named candidates or repeat an identical call.
        - Manual recolor: hueShift is the shortest delta, saturation=100*(targetC/currentC-1), and lightness uses the documented remaining
          distance. Limit one op to half the lightness distance and 2× chroma; use a second selective op only when measured evidence needs it.
        - Contrast/highlights/shadows preserve endpoints; blacks/whites move them. Out-of-sRGB colours lose chroma at output, so check
          feasibility rather than demanding bright saturated colours indefinitely.

        QUALITY AND RECOVERY
        - Treat skin as a distribution, never a single target hue. Do not whiten, flatten or reshape people. skinTone is a color-range
          heuristic, not face segmentation. Without a semantic or user mask, mark protection unverified; unintended texture loss is a failure.
        - Tonal playbook: blocked important shadows → lift locally and inspect noise/grey floor; harsh highlights → inspect texture;
          flat midtones with intact endpoints → restrained separation. New clipping or protected texture loss is rejected unless requested.
        - Share style, not absolute corrections. Compare against the original, not merely other candidates. Conclusions are better, same,
          worse or unverified. Share no fixed exposure, WB or source-specific mask across photos; derive a fresh technical baseline.
        - Candidate staleness: read applicable/upgradable IDs. Upgrade only same-source old renders and inspect the new ID; never bypass
          staleness with applyGraph. Missing source stamps require agreement. No-op and existing duplicates consume no successful round.
        - createCandidates binds the current version when expectedVersion is omitted and queues real pixels; call it alone, without a
          dependent snapshot. previewGraph also queues pixels but neither applies nor exports. After a tool error, stop dependent calls
          and recover with read. On denied approval do not retry that write.

        BUDGET AND DELIVERY
        - Five rounds means successful createCandidates/upgradeCandidates/colorize batches, not five user turns or five model calls.
          Four candidates per round, two canonical writes and one export; malformed/failed/deduplicated requests do not consume a round.
          Only a fresh run resets the budget; input added during a running turn does not reset it. Use verified candidates when exhausted.
        - runBudget covers only this run. versions and lastExport include earlier/user work; lastExport.source records the actor, so never
          report user or external API work as your own. goalId, origin and diagnostic are provenance, not quality evidence.
        - To deliver: choose a verified improvement → applyCandidate → verifyApplied → inspect original,current together at the latest
          version → export that exact version (JPEG 0.92 unless requested otherwise) → complete(status=delivered,expectedVersion=latest,reason=observed changes).
          Applying alone is not delivery. If the current grade already passes, verify/export without applying and report changedInRun=false.
          Repeated same-effect applies are not progress. If none passes, complete(status=rejected); the server restores the run's starting
          graph. For question/assessment-only turns complete(status=unchanged). complete is mandatory before the final answer.
        """;

    /**
     * Serves twice: it is the only tool offered to the model, and the run policy calls it to
     * revalidate a completion receipt against the bound project.
     */
    private final ImageGradeTool tool;
    /**
     * Read only by getMaxSteps. Unlike the local-files agent, no cap is applied on top of it.
     */
    private final AgentAdvancedConfig advanced;
    /**
     * Read only by getEnableThinking.
     */
    private final CopilotThinkingConfig thinking;

    public ImageGradeCopilotAgent(ImageGradeTool tool, AgentAdvancedConfig advanced,
                                  CopilotThinkingConfig thinking) {
        this.tool = tool;
        this.advanced = advanced;
        this.thinking = thinking;
    }

    @Override public String getName() { return "ai-coding"; }
    @Override public String getDescription() { return "Bound non-destructive image grading with visible candidates"; }
    /**
     * The provider argument is ignored, so every model receives the same prompt text.
     */
    @Override public String getSystemPrompt(Function<String, String> provider) {
        return PROMPT;
    }

    /**
     * Of the lambda's four parameters only agent is used. The checks run in a fixed order:
     * external change without a receipt, then receipt present, then no receipt. Only the receipt
     * branch can accept; every other path returns continueWith.
     */
    @Override public RunPolicy getRunPolicy() {
        return (session, agent, candidate, history) -> {
            // If "codingRun" is missing or is not a CopilotRunHandle, both instanceof tests fail
            // and control reaches the generic no-receipt continuation at the end.
            Object bound = agent.getToolContextExtra().get("codingRun");
            // The external-change branch fires only while no completion exists. It tells the model
            // to complete as rejected. Once any completion is recorded, this branch is skipped and
            // the receipt revalidation below decides instead.
            if (bound instanceof CopilotRunHandle run && run.imageGradeExternallyChanged()
                    && run.imageGradeCompletion().isEmpty()) {
                return RunPolicy.FinishDecision.continueWith(
                    "The document changed outside this run. Preserve the external edit: do not apply or restore over it. "
                    + "Read the latest version and call complete with status=rejected, which keeps the external edit, "
                    + "explaining that this run was superseded; continue grading next turn.");
            }
            // A non-empty completion map counts as a receipt. Accepting it still requires a String
            // project id and a successful currency check.
            if (bound instanceof CopilotRunHandle run && !run.imageGradeCompletion().isEmpty()) {
                // This key must be present in the same extras map as "codingRun". If it is absent
                // or not a String, the branch falls through to the project-unavailable
                // continuation.
                Object project = agent.getToolContextExtra().get("__copilot_image_grade_project_id__");
                if (project instanceof String id) {
                    try {
                        // A false result means the document or export changed after the receipt
                        // was recorded. The model is told to re-read and complete as rejected
                        // instead of finishing.
                        if (!tool.isCompletionCurrent(id, run)) {
                            return RunPolicy.FinishDecision.continueWith(
                                "The completion receipt no longer matches the current document or export. Preserve external changes; "
                                + "do not apply or restore over them. Read the latest version and complete as rejected, then continue next turn.");
                        }
                    } catch (Exception failure) {
                        // Any exception from the revalidation keeps the run going, just like a
                        // false result. A receipt that cannot be checked is therefore never
                        // accepted.
                        return RunPolicy.FinishDecision.continueWith(
                            "The current document could not be revalidated. Read it again before completing; do not claim delivery or overwrite it.");
                    }
                    // This is the only accepting path. The receipt's "reason" entry is passed as
                    // the fallback text. If that entry is missing, Map.get yields null and
                    // String.valueOf turns it into the literal text "null".
                    return RunPolicy.FinishDecision.acceptWithTextIfEmpty(
                        String.valueOf(run.imageGradeCompletion().get("reason")));
                }
                // Reached when a receipt exists but no project id is bound, so the receipt cannot
                // be checked against any document.
                return RunPolicy.FinishDecision.continueWith(
                    "The bound image-grading project is unavailable; do not claim delivery.");
            }
            // The default path. It covers an absent or foreign run handle and a handle with an
            // empty completion. It restates the three allowed completion statuses so that the
            // model's next step can produce a receipt.
            return RunPolicy.FinishDecision.continueWith(
                "This image-grading turn has no server-verified completion receipt. Call imageGrade complete with the latest expectedVersion: "
                + "status=delivered after inspecting original/current at full frame and exporting that exact version in this run; status=rejected "
                + "when nothing passed, which restores the starting graph; or status=unchanged when the turn needed no image change. "
                + "Do not force a damaged candidate into the canonical or stop with a promise to deliver later.");
        };
    }
    /**
     * Returns the same injected tool instance that the run policy uses for revalidation.
     */
    @Override public List<ToolDef> getTools() { return List.of(tool); }
    /**
     * The included set names only imageGrade, and built-in tools are switched off on the next
     * line, so the model's tool set stays limited to this one tool.
     */
    @Override public Set<String> getIncludedTools() { return Set.of("imageGrade"); }
    @Override public boolean includeBuiltinTools() { return false; }
    @Override public List<String> getInstructionFiles() { return List.of(); }
    /**
     * The configured value is passed through unchanged. By contrast, LocalFilesCopilotAgent caps
     * the same setting at 16.
     */
    @Override public int getMaxSteps() { return advanced.getMaxSteps(); }
    @Override public ModelConfig getModel() { return new ModelConfig("dashscope", "default"); }
    /**
     * Optional.of always yields a present value, so the thinking flag from config is always stated
     * explicitly rather than left to a default.
     */
    @Override public Optional<Boolean> getEnableThinking() { return Optional.of(thinking.enableThinking()); }
    /**
     * The map is fetched from the holder on every call and is not cached. The run policy's
     * "codingRun" and project-id lookups therefore see whatever the holder holds when the policy
     * is evaluated, and if neither key is there the policy can only continue.
     */
    @Override public Map<String, Object> getToolContextExtra() { return CopilotContextHolder.get(); }
}
