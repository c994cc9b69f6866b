/*
 * Collects prompt sections in insertion order through a fluent API. addCached and addUncached
 * differ only in the cacheBreak flag they set.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects system prompt sections: cached ones form the stable prefix, uncached ones the per-turn tail.
 */
public class SystemPromptBuilder {

    private final List<SystemPromptSection> sections = new ArrayList<>();

    public SystemPromptBuilder addCached(String key, String text, int order) {
        // A cached section has cacheBreak false. The order argument becomes the section's
        // priority.
        return add(new SystemPromptSection(key, text, order, false));
    }

    public SystemPromptBuilder addUncached(String key, String text, int order) {
        return add(new SystemPromptSection(key, text, order, true));
    }

    public SystemPromptBuilder add(SystemPromptSection section) {
        // Null sections are ignored, so the list never holds null.
        if (section != null) {
            sections.add(section);
        }
        return this;
    }

    public List<SystemPromptSection> getSections() {
        // Returns an unmodifiable copy, so sections added later don't show up in lists already
        // handed out.
        return List.copyOf(sections);
    }
}
