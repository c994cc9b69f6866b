/*
 * Turns a session's requested answer style into a constant that holds the text to append to the
 * prompt. fromName matches either the display name or the constant name, ignoring case.
 */
package com.mivelor.server.agent.core;

/**
 * Answer style chosen per session; the default adds nothing to the prompt.
 */
public enum OutputStyle {
    DEFAULT("default", "");

    private final String name;
    private final String promptSuffix;

    OutputStyle(String name, String promptSuffix) {
        this.name = name;
        this.promptSuffix = promptSuffix;
    }

    public static OutputStyle fromName(String name) {
        for (OutputStyle style : values()) {
            if (style.name.equalsIgnoreCase(name) || style.name().equalsIgnoreCase(name)) {
                return style;
            }
        }
        // Unknown, blank and null names all fall back to DEFAULT instead of throwing.
        return DEFAULT;
    }

    public String getName() {
        return name;
    }

    public String getPromptSuffix() {
        return promptSuffix;
    }

    public boolean isDefault() {
        return this == DEFAULT;
    }
}
