/*
 * An immutable value for one keyed prompt part. It carries a priority and a flag saying whether it
 * breaks the cacheable prefix.
 */
package com.mivelor.server.agent.core;

/**
 * One named part of a system prompt. Cache-break sections go after the cacheable prefix.
 */
public class SystemPromptSection {

    private final String key;
    private final String content;
    /**
     * Set from the order argument of SystemPromptBuilder's add methods.
     */
    private final int priority;
    private final boolean cacheBreak;

    public SystemPromptSection(String key, String content, int priority, boolean cacheBreak) {
        this.key = key;
        this.content = content;
        this.priority = priority;
        this.cacheBreak = cacheBreak;
    }

    public String getKey() {
        return key;
    }

    public String getContent() {
        return content;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isCacheBreak() {
        return cacheBreak;
    }

    /**
     * Null or whitespace-only content counts as empty.
     */
    public boolean isEmpty() {
        return content == null || content.isBlank();
    }
}
