/*
 * Builds the MaxCompute UDF profile prompt: a two-line base text, then a blank line, then the
 * shared section naming the UDF coding skill.
 */
package com.mivelor.server.copilot.prompt;

public final class UdfCopilotPrompts {
    private static final String BASE_PROMPT = """
            You are the single AI Coding agent for MaxQuery Studio, using the MaxCompute UDF profile.
            Use only tools exposed by the current Studio profile.
            """;
    private UdfCopilotPrompts() {}
    public static String build() {
        return BASE_PROMPT + "\n\n" + CodingSkillPrompt.section("alibabacloud-odps-maxcompute-udf-coding");
    }
}
