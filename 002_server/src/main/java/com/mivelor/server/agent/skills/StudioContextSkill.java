/*
 * Adapts a generic ContextTool to the Skill interface, forwarding name, description, execution and
 * tool definition unchanged. Only getParameters does real work: it converts the tool's
 * ParameterSpec array into SkillParameter instances. A spec that already is a SkillParameter is
 * reused, and any other is copied field by field, including JSON schema, max length and default. A
 * null spec array becomes an empty array, so callers such as the catalog endpoint can iterate
 * without a null check; a new array is built on every call.
 */
package com.mivelor.server.agent.skills;

import com.aliyun.odps.agentic.tool.ContextTool;
import com.aliyun.odps.agentic.tool.ParameterSpec;
import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;

import java.util.Map;

public final class StudioContextSkill implements Skill {

    private final ContextTool<AgentContext, SkillResult> tool;

    public StudioContextSkill(ContextTool<AgentContext, SkillResult> tool) {
        this.tool = tool;
    }

    @Override
    public String getName() {
        return tool.getName();
    }

    @Override
    public String getDescription() {
        return tool.getDescription();
    }

    @Override
    public SkillParameter[] getParameters() {
        ParameterSpec[] specs = tool.getParameters();
        if (specs == null) {
            return new SkillParameter[0];
        }
        SkillParameter[] parameters = new SkillParameter[specs.length];
        for (int i = 0; i < specs.length; i++) {
            ParameterSpec spec = specs[i];
            if (spec instanceof SkillParameter p) {
                parameters[i] = p;
            } else {
                SkillParameter p = new SkillParameter(
                        spec.getName(), spec.getType(), spec.getDescription(),
                        spec.isRequired(), spec.getEnumValues());
                p.setJsonSchema(spec.getJsonSchema());
                p.setMaxLength(spec.getMaxLength());
                p.setDefaultValue(spec.getDefaultValue());
                parameters[i] = p;
            }
        }
        return parameters;
    }

    @Override
    public SkillResult execute(Map<String, Object> arguments, AgentContext ctx) {
        return tool.execute(arguments, ctx);
    }

    @Override
    public Map<String, Object> toToolDefinition() {
        return tool.toToolDefinition();
    }
}
