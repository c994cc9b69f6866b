/*
 * Builds the Model Context Protocol server that exposes the agent's skills, connection and schema
 * lookups, and two prompt templates over an SSE transport under /mcmcp. The JSON mapper bean feeds
 * the transport provider, whose router function is published so Spring MVC serves the SSE and
 * message paths, and an origin filter is placed in front of the same path prefix. mcpSyncServer
 * then walks the skill registry, turns each skill's parameters into a JSON input schema, and wraps
 * it in a handler that strips self-approval keys, refuses anything the risk classifier rates above
 * read-only, and otherwise runs the skill against the first configured connection. Resources and
 * prompts are added to the same builder before it is built, so every tool, resource and prompt is
 * fixed at startup.
 */
package com.mivelor.server.config;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AuditTrailService;
import com.mivelor.server.agent.core.execution.ActionRiskClassifier;
import com.mivelor.server.agent.core.tool.SchemaToolService;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.dto.ConnectionResponse;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.transport.ManagedWebMvcSseServerTransportProvider;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.ServerResponse;

@Configuration
public class McpServerConfig {

    private static final Logger log = LoggerFactory.getLogger(McpServerConfig.class);

    // Meta-tools that must not be exposed as standalone MCP tools.
    private static final Set<String> MCP_EXCLUDED_SKILLS = Set.of("finish");

    private final String appVersion;

    /**
     * Argument keys a caller could use to assert approval on its own behalf.
     * They are removed from MCP tool arguments before classification and
     * execution, so they cannot influence the risk verdict.
     */
    private static final java.util.Set<String> SELF_ASSERTION_KEYS =
        java.util.Set.of("confirmed", "__perm", "approvalReceipt");

    private static Map<String, Object> stripSelfAssertionKeys(Map<String, Object> args) {
        // A null map becomes an empty immutable map and an empty map is returned as the same
        // instance, so callers never receive null. For example {"sql":"select
        // 1","confirmed":true,"__perm_x":1} comes back as {"sql":"select 1"}.
        if (args == null || args.isEmpty()) return args == null ? Map.of() : args;
        // Copying into a new LinkedHashMap keeps the caller's key order and leaves the incoming
        // map unmodified, since that map may be immutable.
        Map<String, Object> cleaned = new java.util.LinkedHashMap<>(args);
        for (String k : SELF_ASSERTION_KEYS) cleaned.remove(k);
        // Beyond the exact keys, any key beginning with "__perm" is dropped; the null check
        // matters because a LinkedHashMap accepts a null key.
        cleaned.keySet().removeIf(k -> k != null && k.startsWith("__perm"));
        return cleaned;
    }

    /**
     * Risk tier of an MCP tool invocation, classified from the tool name and
     * its arguments with self-assertion keys removed.
     */
    static ActionRiskClassifier.RiskTier mcpGateTier(String tool, Map<String, Object> args) {
        // Stripping happens here as well, so the verdict is identical whether a caller passes raw
        // or already-cleaned arguments; package-private visibility lets other classes in this
        // package reach the gate directly.
        return ActionRiskClassifier.classify(tool, stripSelfAssertionKeys(args));
    }

    /**
     * When the property is unset, the literal default after the colon becomes the version reported
     * in the server info.
     */
    public McpServerConfig(@Value("${maxquery.app.version:1.6.26-dev}") String appVersion) {
        this.appVersion = appVersion;
    }

    @Bean
    public McpJsonMapper mcpJsonMapper(ObjectMapper objectMapper) {
        return new JacksonMcpJsonMapper(objectMapper);
    }

    @Bean
    public ManagedWebMvcSseServerTransportProvider mcpTransportProvider(McpJsonMapper mcpJsonMapper) {
        // The message and SSE endpoints both sit under /mcmcp, which is the prefix the origin
        // filter and the session token filter match; moving them elsewhere would take them outside
        // both filters.
        return new ManagedWebMvcSseServerTransportProvider(
                mcpJsonMapper, "", "/mcmcp/message", "/mcmcp/sse");
    }

    /** Registers the Origin check (DNS rebinding guard) in front of /mcmcp/*. */
    @Bean
    public FilterRegistrationBean<McpOriginFilter> mcpOriginFilterRegistration() {
        FilterRegistrationBean<McpOriginFilter> registration = new FilterRegistrationBean<>(new McpOriginFilter());
        registration.addUrlPatterns("/mcmcp/*");
        return registration;
    }

    /**
     * Exposes the transport's router function as a bean.
     */
    @Bean
    public RouterFunction<ServerResponse> mcpRouterFunction(
            ManagedWebMvcSseServerTransportProvider transportProvider) {
        // Publishing the transport's router as a bean is what makes Spring MVC dispatch requests
        // on the SSE and message paths to the MCP transport.
        return transportProvider.getRouterFunction();
    }

    @Bean
    public McpSyncServer mcpSyncServer(
            ManagedWebMvcSseServerTransportProvider transportProvider,
            SkillRegistry skillRegistry,
            ConnectionService connectionService,
            SchemaToolService schemaToolService,
            ObjectMapper objectMapper,
            McpJsonMapper mcpJsonMapper,
            AuditTrailService auditTrailService) {

        // The builder accumulates tools, resources and prompts and must receive all of them before
        // build() is called at the end of this method.
        McpServer.SyncSpecification<?> spec = McpServer.sync(transportProvider)
                .serverInfo("MaxQuery", appVersion)
                .jsonMapper(mcpJsonMapper);

        int registered = 0;
        // Skills that are excluded as meta-tools, or that the registry returns as null for a
        // listed name, are skipped and never counted.
        for (String skillName : skillRegistry.getAvailableSkills()) {
            if (MCP_EXCLUDED_SKILLS.contains(skillName)) continue;

            Skill skill = skillRegistry.getSkill(skillName);
            if (skill == null) continue;

            McpSchema.Tool mcpTool = convertSkillToMcpTool(skill);
            // The lambda captures this iteration's skill, so each registered tool name always
            // dispatches to its own skill.
            spec.tool(mcpTool, (exchange, args) -> {
                try {
                    // Self-assertion keys are removed before executeSkill.
                    Map<String, Object> safeArgs = stripSelfAssertionKeys(args);
                    // The MCP channel is read-only: anything above R0_READONLY
                    // is rejected and audited before executeSkill.
                    ActionRiskClassifier.RiskTier tier = mcpGateTier(skill.getName(), args);
                    if (tier != ActionRiskClassifier.RiskTier.R0_READONLY) {
                        log.info("[MCP] tool rejected by read-only gate: {} tier={}",
                                skill.getName(), tier);
                        java.util.Map<String, Object> auditDetail = new java.util.LinkedHashMap<>();
                        auditDetail.put("tool", skill.getName());
                        auditDetail.put("tier", tier.name());
                        auditDetail.put("channel", "mcp");
                        // Each rejection leaves an audit entry naming the tool, its tier and the
                        // mcp channel, before any skill code runs.
                        auditTrailService.record(null, "mcp_tool_rejected", auditDetail);
                        // The true flag marks the result as an error; the Chinese text tells the
                        // client the operation is classed as a write or destructive action, that
                        // this channel is read-only, that it should be run from the desktop
                        // interface, and that retrying or adding self-assertion parameters will
                        // not help.
                        return new McpSchema.CallToolResult(
                                "APPROVAL_REQUIRED: 该操作被判定为 " + tier
                                        + "（写/破坏面），MCP 通道默认只读不予执行。"
                                        + "请在 MaxQuery Studio 界面中执行（那里有完整的确认门）；"
                                        + "不要在本通道重试，也不要尝试用 confirmed 等自断言参数绕过"
                                        + "（已在入口处剥离）。",
                                true);
                    }
                    AgentContext ctx = new AgentContext();
                    // Tool calls always run against the first configured connection; when none
                    // exists the context carries no connection id and the skill decides how to
                    // handle that.
                    String connId = connectionService.getFirstConnectionId();
                    if (connId != null) {
                        ctx.setConnectionId(connId);
                    }
                    // The skill sees only the stripped arguments, so keys like confirmed never
                    // reach it even after the gate passes.
                    Map<String, Object> result = skillRegistry.executeSkill(skill.getName(), safeArgs, ctx);
                    // The skill's result map is serialized as indented JSON text and returned as a
                    // non-error result.
                    String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
                    return new McpSchema.CallToolResult(json, false);
                } catch (Exception e) {
                    log.error("[MCP] Tool execution failed: {}", skill.getName(), e);
                    return new McpSchema.CallToolResult("Error: " + e.getMessage(), true);
                }
            });
            // The count covers only skills that were actually registered, after exclusions and
            // null lookups.
            registered++;
        }

        registerResources(spec, connectionService, schemaToolService, objectMapper);
        registerPrompts(spec);

        McpSyncServer server = spec.build();
        log.info("[MCP] Server started with {} tools, 3 resources, 2 prompts on /mcmcp/sse", registered);
        return server;
    }

    private void registerResources(
            McpServer.SyncSpecification<?> spec,
            ConnectionService connectionService,
            SchemaToolService schemaToolService,
            ObjectMapper objectMapper) {

        McpSchema.Resource connectionsResource = new McpSchema.Resource(
                "connections://list",
                "Database Connections",
                "List all configured MaxCompute database connections",
                "application/json",
                null);
        spec.resources(new McpServerFeatures.SyncResourceSpecification(
                connectionsResource,
                (exchange, request) -> {
                    try {
                        // Each connection is reduced to six fields (id, name, project, endpoint,
                        // connected flag and auth type); any other field on the response object is
                        // left out of the resource text.
                        List<ConnectionResponse> connections = connectionService.listConnections();
                        List<Map<String, Object>> simplified = new ArrayList<>();
                        for (ConnectionResponse conn : connections) {
                            Map<String, Object> entry = new LinkedHashMap<>();
                            entry.put("id", conn.getId());
                            entry.put("name", conn.getName());
                            entry.put("project", conn.getProject());
                            entry.put("endpoint", conn.getEndpoint());
                            entry.put("connected", conn.isConnected());
                            entry.put("authType", conn.getAuthType());
                            simplified.add(entry);
                        }
                        String json = objectMapper.writerWithDefaultPrettyPrinter()
                                .writeValueAsString(simplified);
                        return new McpSchema.ReadResourceResult(
                                List.of(new McpSchema.TextResourceContents(
                                        "connections://list",
                                        "application/json",
                                        json)));
                    } catch (Exception e) {
                        // Failures still return a readable resource under the same URI, switched
                        // to text/plain with the exception message, rather than raising.
                        log.error("[MCP] Resource connections://list failed", e);
                        return new McpSchema.ReadResourceResult(
                                List.of(new McpSchema.TextResourceContents(
                                        "connections://list",
                                        "text/plain",
                                        "Error: " + e.getMessage())));
                    }
                }));

        McpSchema.ResourceTemplate tablesTemplate = new McpSchema.ResourceTemplate(
                "tables://{connectionId}",
                "Tables",
                "List tables for a specific MaxCompute connection",
                "application/json",
                null);
        BiFunction<McpSyncServerExchange, McpSchema.ReadResourceRequest, McpSchema.ReadResourceResult> tablesHandler =
                (exchange, request) -> {
                    try {
                        String uri = request.uri();
                        String connectionId = uri.replace("tables://", "");
                        // The second argument is passed as null, so listing is not narrowed beyond
                        // the connection.
                        Map<String, Object> result = schemaToolService.listTables(connectionId, null);
                        String json = objectMapper.writerWithDefaultPrettyPrinter()
                                .writeValueAsString(result);
                        return new McpSchema.ReadResourceResult(
                                List.of(new McpSchema.TextResourceContents(
                                        uri,
                                        "application/json",
                                        json)));
                    } catch (Exception e) {
                        log.error("[MCP] Resource tables:// failed", e);
                        return new McpSchema.ReadResourceResult(
                                List.of(new McpSchema.TextResourceContents(
                                        request.uri(),
                                        "text/plain",
                                        "Error: " + e.getMessage())));
                    }
                };
        // The same handler is registered both as a URI template and, below, as a concrete resource
        // whose URI is the literal template text, so either form of lookup reaches tablesHandler.
        spec.resourceTemplates(new McpServerFeatures.SyncResourceTemplateSpecification(
                tablesTemplate,
                tablesHandler));

        McpSchema.Resource tablesResource = new McpSchema.Resource(
                "tables://{connectionId}",
                "Tables",
                "List tables for a specific MaxCompute connection",
                "application/json",
                null);
        spec.resources(new McpServerFeatures.SyncResourceSpecification(
                tablesResource,
                tablesHandler));

        McpSchema.ResourceTemplate schemaTemplate = new McpSchema.ResourceTemplate(
                "schema://{connectionId}/{tableName}",
                "Table Schema",
                "Get the schema (columns, types, partitions) of a specific table",
                "application/json",
                null);
        BiFunction<McpSyncServerExchange, McpSchema.ReadResourceRequest, McpSchema.ReadResourceResult> schemaHandler =
                (exchange, request) -> {
                    try {
                        String uri = request.uri();
                        String path = uri.replace("schema://", "");
                        int slashIdx = path.indexOf('/');
                        // A URI with no slash after the scheme returns an error text result
                        // directly instead of throwing, so it never reaches the schema service.
                        if (slashIdx < 0) {
                            return new McpSchema.ReadResourceResult(
                                    List.of(new McpSchema.TextResourceContents(
                                            uri,
                                            "text/plain",
                                            "Error: Invalid URI format. Expected schema://{connectionId}/{tableName}")));
                        }
                        String connectionId = path.substring(0, slashIdx);
                        String tableName = path.substring(slashIdx + 1);
                        // A single table is looked up through the multi-table call by wrapping its
                        // name in a one-element list, with null for the second argument.
                        Map<String, Object> result = schemaToolService.getMultiTableSchema(connectionId, null, List.of(tableName));
                        String json = objectMapper.writerWithDefaultPrettyPrinter()
                                .writeValueAsString(result);
                        return new McpSchema.ReadResourceResult(
                                List.of(new McpSchema.TextResourceContents(
                                        uri,
                                        "application/json",
                                        json)));
                    } catch (Exception e) {
                        log.error("[MCP] Resource schema:// failed", e);
                        return new McpSchema.ReadResourceResult(
                                List.of(new McpSchema.TextResourceContents(
                                        request.uri(),
                                        "text/plain",
                                        "Error: " + e.getMessage())));
                    }
                };
        // As with tables, the schema handler is registered once as a template and once as a
        // concrete resource carrying the literal template URI.
        spec.resourceTemplates(new McpServerFeatures.SyncResourceTemplateSpecification(
                schemaTemplate,
                schemaHandler));

        McpSchema.Resource schemaResource = new McpSchema.Resource(
                "schema://{connectionId}/{tableName}",
                "Table Schema",
                "Get the schema (columns, types, partitions) of a specific table",
                "application/json",
                null);
        spec.resources(new McpServerFeatures.SyncResourceSpecification(
                schemaResource,
                schemaHandler));
    }

    private void registerPrompts(McpServer.SyncSpecification<?> spec) {

        McpSchema.Prompt sqlAnalysisPrompt = new McpSchema.Prompt(
                "sql-analysis",
                "Generate a SQL data analysis query for a MaxCompute table",
                List.of(
                        new McpSchema.PromptArgument("table", "The fully qualified table name to analyze", true),
                        new McpSchema.PromptArgument("goal", "The analysis goal or question to answer", true)));
        spec.prompts(new McpServerFeatures.SyncPromptSpecification(
                sqlAnalysisPrompt,
                (exchange, request) -> {
                    Map<String, Object> args = request.arguments();
                    // A missing argument map or missing key becomes an empty string; a key that is
                    // present with a null value goes through String.valueOf and becomes the text
                    // "null".
                    String table = args != null ? String.valueOf(args.getOrDefault("table", "")) : "";
                    String goal = args != null ? String.valueOf(args.getOrDefault("goal", "")) : "";

                    // The values are inserted verbatim into the prompt text, so whatever the
                    // client sends as table or goal appears unchanged in the generated message.
                    String promptText = String.format(
                            "You are a MaxCompute SQL expert. Write a SQL query to analyze the table `%s`.\n\n"
                                    + "Analysis goal: %s\n\n"
                                    + "Requirements:\n"
                                    + "- Use MaxCompute SQL dialect (compatible with Hive SQL)\n"
                                    + "- Include appropriate aggregations, filters, or window functions as needed\n"
                                    + "- Add comments explaining the logic\n"
                                    + "- Optimize for performance (consider partitions if applicable)\n"
                                    + "- Return results that directly address the analysis goal",
                            table, goal);

                    // The result holds one USER-role message, with a description that repeats the
                    // table name.
                    return new McpSchema.GetPromptResult(
                            "SQL analysis prompt for table: " + table,
                            List.of(new McpSchema.PromptMessage(
                                    McpSchema.Role.USER,
                                    new McpSchema.TextContent(promptText))));
                }));

        McpSchema.Prompt dataExplorationPrompt = new McpSchema.Prompt(
                "data-exploration",
                "Generate a comprehensive data exploration plan for a MaxCompute table",
                List.of(new McpSchema.PromptArgument("table", "The fully qualified table name to explore", true)));
        spec.prompts(new McpServerFeatures.SyncPromptSpecification(
                dataExplorationPrompt,
                (exchange, request) -> {
                    Map<String, Object> args = request.arguments();
                    // Same defaulting as the analysis prompt: no arguments yields an empty table
                    // name, and an explicit null value yields "null".
                    String table = args != null ? String.valueOf(args.getOrDefault("table", "")) : "";

                    String promptText = String.format(
                            "You are a data analyst exploring the MaxCompute table `%s`.\n\n"
                                    + "Please provide a comprehensive exploration plan including:\n\n"
                                    + "1. **Schema Overview** — Describe the table structure, column types, and their likely meaning\n"
                                    + "2. **Data Profile** — SQL queries to check:\n"
                                    + "   - Row count and data volume\n"
                                    + "   - NULL rates per column\n"
                                    + "   - Distinct value counts for key columns\n"
                                    + "   - Min/Max/Avg for numeric columns\n"
                                    + "   - Sample values for string columns\n"
                                    + "3. **Data Quality** — Checks for anomalies, duplicates, or inconsistencies\n"
                                    + "4. **Partition Analysis** — If partitioned, analyze partition distribution\n"
                                    + "5. **Recommended Next Steps** — Suggest deeper analyses based on findings\n\n"
                                    + "Use MaxCompute SQL dialect. Provide executable SQL for each step.",
                            table);

                    // Like the analysis prompt, this returns one USER-role message built from the
                    // template above.
                    return new McpSchema.GetPromptResult(
                            "Data exploration prompt for table: " + table,
                            List.of(new McpSchema.PromptMessage(
                                    McpSchema.Role.USER,
                                    new McpSchema.TextContent(promptText))));
                }));
    }

    private McpSchema.Tool convertSkillToMcpTool(Skill skill) {
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();

        // Each skill parameter becomes one property keyed by its name; if two parameters share a
        // name, the later one replaces the earlier property while the required list can then hold
        // that name twice.
        for (SkillParameter param : skill.getParameters()) {
            Map<String, Object> prop = new LinkedHashMap<>();
            prop.put("type", param.getType());
            prop.put("description", param.getDescription());
            // The enum constraint is added only when the parameter lists at least one allowed
            // value, so an empty list does not restrict the tool's input.
            if (param.getEnumValues() != null && !param.getEnumValues().isEmpty()) {
                prop.put("enum", param.getEnumValues());
            }
            properties.put(param.getName(), prop);
            // Parameters flagged as required are collected in declaration order for the schema's
            // required list.
            if (param.isRequired()) {
                required.add(param.getName());
            }
        }

        // When no parameter is required, null is passed instead of an empty list; the remaining
        // three constructor arguments are left null.
        McpSchema.JsonSchema inputSchema = new McpSchema.JsonSchema(
                "object",
                properties,
                required.isEmpty() ? null : required,
                null,
                null,
                null);

        // The tool name is the skill name, which is the same name the handler passes to the risk
        // classifier and to executeSkill.
        return McpSchema.Tool.builder()
                .name(skill.getName())
                .description(skill.getDescription())
                .inputSchema(inputSchema)
                .build();
    }
}
