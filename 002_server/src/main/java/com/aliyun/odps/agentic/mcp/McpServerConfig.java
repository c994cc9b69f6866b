package com.aliyun.odps.agentic.mcp;

/** An MCP server an agent connects to. */
public record McpServerConfig(String name, String command, java.util.List<String> args, String url) {
}
