package com.aliyun.odps.agentic.tool.schema;

import java.util.Map;

/** A tool that builds its own OpenAI function definition for each schema level. */
public interface SchemaLevelAwareSkill {
    /**
     * The factory uses this map's description and parameters unchanged.
     */
    Map<String, Object> toToolDefinition(ToolSchemaLevel level);
}
