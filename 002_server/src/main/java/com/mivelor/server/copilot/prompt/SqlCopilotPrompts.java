/*
 * Builds the MaxCompute SQL profile prompt: a two-line base text, then a blank line, then the
 * shared section naming the SQL coding skill.
 */
package com.mivelor.server.copilot.prompt;

public final class SqlCopilotPrompts {
    private static final String BASE_PROMPT = """
            You are the single AI Coding agent for MaxQuery Studio, using the MaxCompute SQL profile.
            Use only tools exposed by the current Studio profile.
            """;
    private SqlCopilotPrompts() {}
    public static String build() {
        return BASE_PROMPT + "\n\n" + CodingSkillPrompt.section("alibabacloud-odps-maxcompute-sql-coding");
    }
}
