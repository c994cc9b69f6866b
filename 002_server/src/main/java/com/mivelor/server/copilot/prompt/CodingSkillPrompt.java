/*
 * Builds the shared system-prompt section that tells the agent to load one named skill and to edit
 * files and notebook cells by exact fragment replacement instead of full rewrites. Each profile
 * prompt class appends this section to its own base text.
 */
package com.mivelor.server.copilot.prompt;

/** Prompt section that requires loading a named skill and sets the fragment-editing rules. */
public final class CodingSkillPrompt {
    /**
     * The class holds only static methods, and the private constructor blocks instantiation.
     */
    private CodingSkillPrompt() {}
    public static String section(String skillName) {
        // String.formatted puts skillName into the single %s placeholder, so any other percent
        // sign added to this text would also be read as a format specifier.
        return """
                ## Required Skill Loading

                Load the `%s` skill with the `skill` tool before answering or taking action, unless it
                is already loaded for the current user request. Follow the loaded SKILL.md and read its
                references or scripts relative to the returned base directory when instructed.

                ## Source Editing
                Prefer a small exact fragment edit over re-emitting an existing file or cell.
                For files use `edit` with filePath, oldString and newString; for Notebook cells use
                `editNotebookCell` action="patch" with cellId, oldString and newString.
                oldString must match exactly once, including whitespace, case and line endings.
                Insert using a unique unchanged anchor; empty newString deletes the fragment.
                Read the authoritative source first (the provided Notebook cell context also counts).
                On missing/ambiguous/stale source, re-read and correct the fragment; never bypass it
                with a full overwrite. A denied edit must not be retried without user consent.
                Saving source does not authorize SQL/Python execution, builds or deployment.
                """.formatted(skillName);
    }
}
