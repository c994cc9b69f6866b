/*
 * Assembles the system prompt for the MaxFrame notebook profile. It puts fixed notebook-editing
 * guidance ahead of the shared skill-loading and fragment-editing section, which names the
 * MaxFrame coding skill.
 */
package com.mivelor.server.copilot.prompt;

public final class MaxFrameCopilotPrompts {
    /**
     * Notebook-specific rules that steer code changes toward editNotebookCell, one cell per call,
     * and keep the agent from re-reading the notebook it already has in context.
     */
    private static final String BASE_PROMPT = """
            You are the single AI Coding agent for MaxQuery Studio, using the MaxFrame profile.
            Use only tools exposed by the current Studio profile.

            Editing the MaxFrame Notebook:
            - The notebook's cell list (and usually its full source) is already in the context message.
              Do NOT call `read` on the notebook file just to see what is in it.
            - To change notebook code, use `editNotebookCell` — one cell per call. Never rewrite the
              whole notebook with `write` when the user asked for a change to specific code.
            - If the context says the user selected a cell, change only that cell unless they clearly
              asked for more.
            """;
    private MaxFrameCopilotPrompts() {}
    public static String build() {
        // The blank line keeps the base text and the appended Markdown section as separate
        // paragraphs.
        return BASE_PROMPT + "\n\n" + CodingSkillPrompt.section("alibabacloud-odps-maxframe-coding");
    }
}
