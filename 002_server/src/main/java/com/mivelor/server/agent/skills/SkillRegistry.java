/*
 * Keeps the registry of executable skills and adds manifest data from an attached SkillsLoader on
 * top of the inherited ContextToolRegistry. Manifests decide enablement, sandbox level and
 * listing. With no loader attached, every skill counts as enabled and the sandbox level falls back
 * to the superclass. Execution hooks choose a timeout per skill and carry the caller's
 * PerActionContext values into the execution scope. The loader field is volatile and is copied to
 * a local before use, so a concurrent attachManifests cannot swap it between the null check and
 * the call.
 */
package com.mivelor.server.agent.skills;

import com.aliyun.odps.agentic.skill.manifest.SkillManifest;
import com.aliyun.odps.agentic.tool.ContextToolRegistry;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.TimeoutBudget;
import com.mivelor.server.agent.core.execution.PerActionContext;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SkillRegistry extends ContextToolRegistry<AgentContext, SkillResult, Skill> {

    private static final Logger log = LoggerFactory.getLogger(SkillRegistry.class);

    /**
     * Set by attachManifests, normally through SkillsLoader.attachToRegistry, and null until then;
     * the other members treat null as "no manifests".
     */
    private volatile SkillsLoader skillsLoader;
    /**
     * Default policy, used unless Spring injects a SandboxPolicy bean; the optional setter keeps
     * this default when handed null.
     */
    private SandboxPolicy sandboxPolicy = new SandboxPolicy();

    @Autowired(required = false)
    public void setSandboxPolicy(SandboxPolicy policy) {
        if (policy != null) {
            this.sandboxPolicy = policy;
        }
    }

    /**
     * Delegates to the inherited close() when the Spring context destroys this bean.
     */
    @PreDestroy
    void shutdown() {
        close();
    }

    /**
     * Without an attached loader, every skill counts as enabled.
     */
    protected boolean isGloballyEnabled(String name) {
        // The loader's enabled bit is global-only, so the session key is irrelevant to it.
        return skillsLoader == null || skillsLoader.isEnabledForSession("__global__", name);
    }

    @Override
    public SandboxLevel getSandboxLevel(String name) {
        // Resolution order: an explicit manifest sandboxLevel wins, then a manifest with source
        // BUILTIN maps to SandboxLevel.BUILTIN, and only a missing manifest or one with neither
        // falls through to the superclass default.
        SkillManifest manifest = getManifest(name);
        if (manifest != null && manifest.getSandboxLevel() != null) {
            return SandboxLevel.fromManifestValue(manifest.getSandboxLevel());
        }
        if (manifest != null && "BUILTIN".equals(manifest.getSource())) {
            return SandboxLevel.BUILTIN;
        }
        return super.getSandboxLevel(name);
    }

    protected boolean requiresSandbox(String name, Map<String, Object> args) {
        // Passes the manifest's declared level, or null when there is no manifest, so the policy
        // decides from the name, the arguments and the declaration together.
        SkillManifest manifest = getManifest(name);
        return sandboxPolicy.requiresSandbox(name,
                args,
                manifest == null ? null : manifest.getSandboxLevel());
    }

    @Override
    protected long executionTimeout(String name, AgentContext context, SandboxLevel sandboxLevel) {
        // Fixed budgets for two named skills come first and ignore both the step timeout and the
        // sandbox level: 120 s here, 30 min below.
        if ("computeExpertEvidence".equals(name)) {
            return 120_000L;
        }
        // Notebook execution gets ~30 min so the tool's own inner timeouts win.
        if ("maxframeNotebook".equals(name)) {
            return 1_800_000L;
        }
        // A positive numeric stepTimeoutMs in the context is converted by TimeoutBudget. A zero,
        // negative, non-numeric or absent value falls through to the sandbox level's timeout; for
        // example, stepTimeoutMs = 0 ends at the last return.
        Object timeout = context == null ? null : context.get("stepTimeoutMs");
        if (timeout instanceof Number n && n.longValue() > 0) {
            // Derive the cancel deadline from the per-step timeout.
            return TimeoutBudget.skillCancelDeadline(n.longValue());
        }
        return sandboxLevel.getTimeoutMs();
    }

    /**
     * The snapshot is taken when this method is called, not when the supplier runs; the restore
     * happens only inside get().
     */
    protected Supplier<AutoCloseable> captureExecutionScope() {
        // Restore the caller's per-action values inside the skill execution and
        // always clear them in the returned closeable.
        var snapshot = PerActionContext.capture();
        // Each get() restores the same snapshot again, so the supplier can be reused; the values
        // are cleared only when the caller closes the returned AutoCloseable.
        return () -> {
            snapshot.restore();
            return PerActionContext::clear;
        };
    }

    // ====================================================================
    // SkillsLoader wiring
    // ====================================================================

    /**
     * Attach the {@link SkillsLoader} that provides the manifests.
     */
    public void attachManifests(SkillsLoader loader) {
        // A replacement or a null loader takes effect on each reader's next call; passing null
        // logs a manifest count of 0.
        this.skillsLoader = loader;
        log.info("[SkillRegistry] Attached SkillsLoader (manifests={})",
                loader == null ? 0 : loader.size());
    }

    public SkillsLoader getSkillsLoader() {
        return skillsLoader;
    }

    public SkillManifest getManifest(String name) {
        SkillsLoader s = skillsLoader;
        return s == null ? null : s.findManifest(name);
    }

    /**
     * Builds one metadata map per executable skill: manifest-backed entries first, in the loader's
     * order, then registered skills that have no manifest.
     */
    public List<Map<String, Object>> listManifests() {
        List<Map<String, Object>> views = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        SkillsLoader s = skillsLoader;
        if (s != null) {
            for (SkillManifest m : s.listManifests()) {
                // Prompt-mode skills are not listed as executable skills.
                if (m.isPromptSkill()) continue;
                Map<String, Object> view = m.toMetadataMap();
                // False when the manifest's name has no Skill in the inherited skills map.
                view.put("registered", skills.containsKey(m.getName()));
                views.add(view);
                // Recording the name stops the second loop from emitting a duplicate
                // pseudo-manifest for the same skill.
                seen.add(m.getName());
            }
        }

        // Also include executable Skills registered in the ContextToolRegistry
        // but without manifests. These render as "BUILTIN" pseudo-manifests so
        // every registered skill is listed, not just those with a manifest.
        for (Map.Entry<String, Skill> e : skills.entrySet()) {
            if (seen.contains(e.getKey())) continue;
            Skill skill = e.getValue();
            Map<String, Object> view = new LinkedHashMap<>();
            view.put("name", skill.getName());
            view.put("description", skill.getDescription());
            view.put("version", "1.0");
            view.put("tags", List.of("builtin"));
            view.put("requiredCapabilities", List.of());
            view.put("sandboxLevel", "builtin");
            view.put("implementation", "tool:" + skill.getName());
            view.put("source", "BUILTIN");
            view.put("enabled", true);
            // Reuses the parameters entry of the tool definition, or an empty map when that key is
            // absent.
            view.put("inputSchema", skill.toToolDefinition().getOrDefault("parameters", Map.of()));
            view.put("outputSchema", Map.of("type", "object"));
            view.put("registered", true);
            views.add(view);
        }
        return views;
    }

    /**
     * Per-session check, unlike isGloballyEnabled, which always asks for the global key; with no
     * loader every skill is enabled.
     */
    public boolean isEnabledForSession(String sessionId, String skillName) {
        SkillsLoader s = skillsLoader;
        if (s == null) {
            return true;
        }
        return s.isEnabledForSession(sessionId, skillName);
    }

}
