/*
 * Builds a question for the user and returns it without blocking or waiting for a reply. The
 * question argument is required. The optional options text is split on commas into a list. The
 * result message carries an awaiting-response marker, and the data map holds the question,
 * options, context and awaitingResponse=true.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ask-user skill: presents a question (optionally with options) to the user.
 * Returns a result indicating the agent is awaiting user input.
 */
public class AskUserSkill implements Skill {

    private static final String NAME = "askUser";
    private static final String DESCRIPTION = "Ask user a question or confirm";

    @Override
    public String getName() { return NAME; }

    @Override
    public String getDescription() { return DESCRIPTION; }

    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[]{
                SkillParameter.string("question", "The question to ask the user", true),
                SkillParameter.string("options", "Comma-separated list of options (e.g., \"确认,取消\")", false),
                SkillParameter.string("context", "Additional context for the question", false),
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // A null args map is tolerated; a missing or blank question fails before the other
        // arguments are read.
        String question = SkillArgUtils.asString(args != null ? args.get("question") : null, null);
        if (question == null || question.isBlank()) {
            return SkillResult.failure("Missing required parameter: question");
        }

        String optionsRaw = SkillArgUtils.asString(args != null ? args.get("options") : null, null);
        String contextStr = SkillArgUtils.asString(args != null ? args.get("context") : null, null);

        // Missing or blank options yield an empty list, never null, so the options entry is always
        // a list.
        List<String> optionsList = Collections.emptyList();
        if (optionsRaw != null && !optionsRaw.isBlank()) {
            // Each piece is trimmed and empty pieces are dropped, so " Yes, ,No," becomes [Yes,
            // No].
            optionsList = Arrays.stream(optionsRaw.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .toList();
        }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("question", question);
        data.put("options", optionsList);
        // Context is stored even when null, so the key is always present.
        data.put("context", contextStr);
        data.put("awaitingResponse", true);

        // The marker prefix comes before the question text in the success message.
        return SkillResult.success("[AWAITING_USER_RESPONSE] " + question, data);
    }
}
