/*
 * Holds one parsed skill manifest: front-matter fields and a body, set once by
 * SkillManifestLoader, plus an enabled flag that ManifestCatalog sets from its visibility state.
 * isPromptSkill picks between the prompt and tool kinds, and toMetadataMap turns the manifest into
 * a plain map for listing.
 */
package com.aliyun.odps.agentic.skill.manifest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A skill described by a {@code SKILL.md} front matter. Without an {@code implementation} it is a
 * prompt skill: its body is instructions the agent loads when it needs them.
 */
public class SkillManifest {

    /**
     * Null when neither the front matter nor the file's folder gave a name.
     */
    private final String name;
    private final String description;
    private final String version;
    private final String source;
    private final String sourcePath;
    private final String implementation;
    private final String sandboxLevel;
    private final List<String> requires;
    private final List<String> composedWith;
    /**
     * Comma-joined text, not a list, as SkillManifestLoader builds it.
     */
    private final String allowedTools;
    private final String content;
    /**
     * Volatile, so a toggle made by ManifestCatalog is seen by other threads reading the shared
     * snapshot; it starts true until a reload applies the disabled set.
     */
    private volatile boolean enabled = true;

    public SkillManifest(String name, String description, String version, String source, String sourcePath,
                         String implementation, String sandboxLevel, List<String> requires,
                         List<String> composedWith, String allowedTools, String content) {
        this.name = name;
        this.description = description;
        this.version = version;
        this.source = source;
        this.sourcePath = sourcePath;
        this.implementation = implementation;
        this.sandboxLevel = sandboxLevel;
        this.requires = requires;
        this.composedWith = composedWith;
        this.allowedTools = allowedTools;
        this.content = content;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getVersion() { return version; }
    /** BUILTIN, LEGACY, PUBLIC or USER. */
    public String getSource() { return source; }
    public String getSourcePath() { return sourcePath; }
    public String getImplementation() { return implementation; }
    public String getSandboxLevel() { return sandboxLevel; }
    public List<String> getRequires() { return requires; }
    public List<String> getComposedWith() { return composedWith; }
    public String getAllowedTools() { return allowedTools; }
    /** The body after the front matter. */
    public String getContent() { return content; }

    public boolean isEnabled() { return enabled; }

    /**
     * Package-private, so only code in this package, such as ManifestCatalog, can change it.
     */
    void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isPromptSkill() {
        // A blank implementation counts as none.
        return implementation == null || implementation.isBlank();
    }

    /** Where the agent reads a prompt skill's instructions: its SKILL.md file. */
    public String getPromptSkillPath() {
        // Null for tool skills.
        return isPromptSkill() ? sourcePath : null;
    }

    /**
     * Null lists become empty lists and a null allowedTools becomes an empty string, so callers
     * get no null for those keys; the type value is derived from isPromptSkill.
     */
    public Map<String, Object> toMetadataMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("description", description);
        m.put("version", version);
        m.put("source", source);
        m.put("sourcePath", sourcePath);
        m.put("implementation", implementation);
        m.put("sandboxLevel", sandboxLevel);
        m.put("requires", requires == null ? List.of() : requires);
        m.put("composedWith", composedWith == null ? List.of() : composedWith);
        m.put("allowedTools", allowedTools == null ? "" : allowedTools);
        m.put("type", isPromptSkill() ? "prompt" : "tool");
        m.put("enabled", enabled);
        return m;
    }
}
