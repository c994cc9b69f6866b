package com.mivelor.server.agent.skills;

import com.aliyun.odps.agentic.tool.ContextTool;
import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.contract.ToolCapability;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Skill 基础接口。
 *
 * <p>在 {@code ContextTool<AgentContext, SkillResult>} 之上增加 capability 声明、
 * 编排标记与输出 schema。
 */
public interface Skill extends
    ContextTool<AgentContext, SkillResult> {

    /**
     * 工具唯一名称(如 {@code "fileRead"})。
     */
    @Override
    String getName();

    /**
     * 工具的人类可读描述(供 LLM 使用,描述工具用途)。
     */
    @Override
    String getDescription();

    /**
     * 工具参数描述数组。
     */
    @Override
    SkillParameter[] getParameters();

    /** 该 skill 声明需要的 capability,默认无 */
    default Set<ToolCapability> getRequiredCapabilities() {
        // The default declares no capabilities, and the returned set cannot be modified.
        return Collections.emptySet();
    }

    /**
     * 是否编排类 skill。
     *
     * @return 默认 false
     */
    default boolean isOrchestration() {
        return false;
    }

    /**
     * 工具结果的输出 schema。
     *
     * @return schema map,默认 null (无契约)
     */
    default Map<String, Object> getOutputSchema() {
        // null means the result has no output schema contract; callers must handle null and not
        // expect an empty map.
        return null;
    }

    @Override
    SkillResult execute(Map<String, Object> args, AgentContext context);
}
