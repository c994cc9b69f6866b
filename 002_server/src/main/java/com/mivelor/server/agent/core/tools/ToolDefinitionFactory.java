/*
 * Spring-wired subclass of the library ToolDefinitionFactory that supplies its strategies: tools
 * are looked up by name in SkillRegistry, each tool's default schema level comes from
 * ToolSchemaProfiles by tool name, and LLMClient.ToolDefinition's constructor builds each
 * definition.
 */
package com.mivelor.server.agent.core.tools;

import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.skills.SkillRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * maxquery 的工具定义工厂：将 {@link com.aliyun.odps.agentic.tool.ContextTool}
 * 转成 {@link com.mivelor.server.agent.llm.LLMClient.ToolDefinition}。
 *
 * <p>各工具的默认 schema 级别来自 {@link ToolSchemaProfiles}。</p>
 */
@Component
public class ToolDefinitionFactory
        extends com.aliyun.odps.agentic.tool.schema.ToolDefinitionFactory<LLMClient.ToolDefinition> {

    /**
     * Spring 注入用构造：默认下发英文 schema。
     */
    @Autowired
    public ToolDefinitionFactory(SkillRegistry registry) {
        this(registry, true);
    }

    /** 显式选择语言的构造。 */
    public ToolDefinitionFactory(SkillRegistry registry, boolean preferEnglish) {
        // The registry method reference binds this registry at construction; the base class calls
        // these strategies when it builds definitions.
        super(
                registry::getSkill,
                tool -> ToolSchemaProfiles.defaultFor(tool.getName()),
                LLMClient.ToolDefinition::new,
                preferEnglish);
    }
}
