/*
 * Holds a system prompt as its ordered sections plus a plain-text rendering of them. It is built
 * either from a SystemPromptBuilder or from a bare string.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.llm.PromptEnvelopeDecomposer;
import java.util.List;

/**
 * A system prompt as ordered sections, with a plain-text rendering for clients that take one string.
 */
public class PromptEnvelope {

    private final List<SystemPromptSection> sections;
    private final String plainText;

    private PromptEnvelope(List<SystemPromptSection> sections, String plainText) {
        this.sections = sections;
        this.plainText = plainText;
    }

    public static PromptEnvelope fromBuilder(SystemPromptBuilder builder) {
        // A section-only envelope is built first because the renderer takes an envelope. Its
        // rendered text then goes into the instance that is returned.
        PromptEnvelope structured = new PromptEnvelope(builder.getSections(), "");
        return new PromptEnvelope(structured.sections, PromptEnvelopeDecomposer.renderPlainText(structured));
    }

    public static PromptEnvelope fromPlainText(String text) {
        // A plain-text envelope has no sections, and a null text becomes an empty string.
        return new PromptEnvelope(List.of(), text != null ? text : "");
    }

    public String getPlainText() {
        return plainText;
    }

    public List<SystemPromptSection> getSections() {
        return sections;
    }
}
