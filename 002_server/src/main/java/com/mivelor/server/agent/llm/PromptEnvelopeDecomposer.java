/*
 * Splits a PromptEnvelope's sections into a cacheable part and a per-request part, each sorted by
 * priority and joined with blank lines, and keeps the envelope's plain text as a fallback.
 * renderPlainText, cacheableHead and dynamicTail each rebuild that CanonicalSystemPrompt. They use
 * the structured parts when any section has content. Otherwise they fall back to the plain text,
 * which can be split at the __SYSTEM_PROMPT_DYNAMIC_BOUNDARY__ marker.
 */
package com.mivelor.server.agent.llm;

import com.mivelor.server.agent.core.PromptEnvelope;
import com.mivelor.server.agent.core.SystemPromptSection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 将 PromptEnvelope 展开为 canonical system prompt（可缓存部分、不可缓存部分与纯文本回退）。
 */
public final class PromptEnvelopeDecomposer {

    private PromptEnvelopeDecomposer() {
    }

    public static CanonicalSystemPrompt buildCanonicalSystemPromptJson(PromptEnvelope envelope) {
        String fallback = envelope != null && envelope.getPlainText() != null ? envelope.getPlainText() : "";
        if (envelope == null) {
            return new CanonicalSystemPrompt("", "", "");
        }
        List<SystemPromptSection> sections = envelope.getSections();
        // With no sections, the structured parts are empty, so callers use the plain text.
        if (sections == null || sections.isEmpty()) {
            return new CanonicalSystemPrompt("", "", fallback);
        }
        List<SystemPromptSection> cachedSections = new ArrayList<>();
        List<SystemPromptSection> uncachedSections = new ArrayList<>();
        for (SystemPromptSection section : sections) {
            if (section == null || section.isEmpty()) {
                continue;
            }
            // Sections marked as cache breaks go to the uncached part regardless of where they sit
            // in the list.
            if (section.isCacheBreak()) {
                uncachedSections.add(section);
            } else {
                cachedSections.add(section);
            }
        }
        // List.sort is stable, so sections with equal priority keep their list order.
        Comparator<SystemPromptSection> byPriority = Comparator.comparingInt(SystemPromptSection::getPriority);
        cachedSections.sort(byPriority);
        uncachedSections.sort(byPriority);

        String cachedPart = joinPromptSections(cachedSections);
        String uncachedPart = joinPromptSections(uncachedSections);
        if (cachedPart.isBlank() && uncachedPart.isBlank()) {
            return new CanonicalSystemPrompt("", "", fallback);
        }
        return new CanonicalSystemPrompt(cachedPart, uncachedPart, fallback);
    }

    public static String joinPromptSections(List<SystemPromptSection> sections) {
        StringBuilder sb = new StringBuilder();
        for (SystemPromptSection section : sections) {
            if (section == null || section.isEmpty()) {
                continue;
            }
            // Each section is followed by a blank line; the final trim drops the last separator
            // and any outer whitespace.
            sb.append(section.getContent()).append("\n\n");
        }
        return sb.toString().trim();
    }

    public static String stripDynamicBoundary(String systemPrompt) {
        if (systemPrompt == null || systemPrompt.isBlank()) {
            return "";
        }
        // Removes every marker and then collapses the runs of three or more newlines left behind,
        // so A, four newlines and B ends up as A, a blank line and B.
        return systemPrompt
                .replace("__SYSTEM_PROMPT_DYNAMIC_BOUNDARY__", "")
                .replaceAll("\\n{3,}", "\n\n")
                .trim();
    }

    public static String renderPlainText(PromptEnvelope envelope) {
        if (envelope == null) {
            return "";
        }
        CanonicalSystemPrompt canonical = buildCanonicalSystemPromptJson(envelope);
        // Only the fallback text has the marker removed; the structured parts are returned exactly
        // as joined.
        if (!canonical.hasStructured()) {
            return stripDynamicBoundary(canonical.fallbackPlainText);
        }
        if (canonical.cachedPart.isBlank()) {
            return canonical.uncachedPart;
        }
        if (canonical.uncachedPart.isBlank()) {
            return canonical.cachedPart;
        }
        // When both parts are present, the cached part comes first and the dynamic part follows
        // after a blank line.
        return canonical.cachedPart + "\n\n" + canonical.uncachedPart;
    }

    public static String cacheableHead(PromptEnvelope envelope) {
        CanonicalSystemPrompt canonical = buildCanonicalSystemPromptJson(envelope);
        if (canonical.hasStructured()) {
            return canonical.cachedPart;
        }
        String plain = canonical.fallbackPlainText;
        // Plain text without the marker counts as entirely cacheable, so dynamicTail returns empty
        // for the same text.
        int idx = plain.indexOf("__SYSTEM_PROMPT_DYNAMIC_BOUNDARY__");
        if (idx == -1) {
            return plain.trim();
        }
        return plain.substring(0, idx).trim();
    }

    public static String dynamicTail(PromptEnvelope envelope) {
        CanonicalSystemPrompt canonical = buildCanonicalSystemPromptJson(envelope);
        if (canonical.hasStructured()) {
            return canonical.uncachedPart;
        }
        String plain = canonical.fallbackPlainText;
        int idx = plain.indexOf("__SYSTEM_PROMPT_DYNAMIC_BOUNDARY__");
        if (idx == -1) {
            return "";
        }
        // Example: A, newline, marker, newline, B gives the head A and the tail B.
        return plain.substring(idx + "__SYSTEM_PROMPT_DYNAMIC_BOUNDARY__".length()).trim();
    }

    public static final class CanonicalSystemPrompt {
        public final String cachedPart;
        public final String uncachedPart;
        public final String fallbackPlainText;

        public CanonicalSystemPrompt(String cachedPart, String uncachedPart, String fallbackPlainText) {
            this.cachedPart = cachedPart != null ? cachedPart : "";
            this.uncachedPart = uncachedPart != null ? uncachedPart : "";
            this.fallbackPlainText = fallbackPlainText != null ? fallbackPlainText : "";
        }

        /**
         * Fallback text on its own does not count as structured.
         */
        public boolean hasStructured() {
            return !cachedPart.isBlank() || !uncachedPart.isBlank();
        }
    }

}
