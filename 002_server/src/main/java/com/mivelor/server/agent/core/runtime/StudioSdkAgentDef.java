/*
 * Presents a fixed system prompt and supplied protocol tool schemas as an SDK agent definition
 * whose tools run only through the given batch executor. Tool definitions are rebuilt from the
 * supplier on every getTools or getIncludedTools call. Duplicate names are rejected at that point,
 * not at construction. Built-in tools, title generation and instruction files are turned off, and
 * the SDK is told that the host manages context projection and that LLM failures propagate.
 */
package com.mivelor.server.agent.core.runtime;

import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.session.RunPolicy;
import com.aliyun.odps.agentic.session.ToolBatchExecutor;
import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.agent.core.protocol.LoopRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Metadata-only SDK agent definition backed by Studio protocol tool schemas.
 * Tool execution goes through the configured batch executor.
 */
public final class StudioSdkAgentDef implements AgentDef {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final String systemPrompt;
  private final Supplier<List<LoopRequest.ToolSchema>> schemaSupplier;
  private final ToolBatchExecutor toolBatchExecutor;
  private final RunPolicy runPolicy;
  /**
   * Validated in the constructor to be at least 1.
   */
  private final int maxSteps;

  public StudioSdkAgentDef(
      String systemPrompt,
      List<LoopRequest.ToolSchema> toolSchemas,
      ToolBatchExecutor toolBatchExecutor,
      RunPolicy runPolicy,
      int maxSteps) {
    // The supplier returns this same list on every call.
    this(systemPrompt, () -> toolSchemas, toolBatchExecutor, runPolicy, maxSteps);
  }

  public StudioSdkAgentDef(
      String systemPrompt,
      Supplier<List<LoopRequest.ToolSchema>> toolSchemas,
      ToolBatchExecutor toolBatchExecutor,
      RunPolicy runPolicy,
      int maxSteps) {
    this.systemPrompt = Objects.requireNonNull(systemPrompt, "systemPrompt");
    this.schemaSupplier = Objects.requireNonNull(toolSchemas, "schemaSupplier");
    this.toolBatchExecutor =
        Objects.requireNonNull(toolBatchExecutor, "toolBatchExecutor");
    this.runPolicy = Objects.requireNonNull(runPolicy, "runPolicy");
    if (maxSteps < 1) {
      throw new IllegalArgumentException("maxSteps must be positive");
    }
    this.maxSteps = maxSteps;
  }

  /**
   * Runs on every call, so a supplier whose list changes is rechecked each time. Two schemas with
   * the same name, such as "read" twice, throw IllegalArgumentException; a null list throws
   * NullPointerException.
   */
  private List<ToolDef> resolveTools() {
    List<LoopRequest.ToolSchema> toolSchemas =
        Objects.requireNonNull(schemaSupplier.get(), "schemaSupplier returned null");
    List<ToolDef> tools =
        toolSchemas.stream().map(StudioToolSchema::new).map(ToolDef.class::cast).toList();
    Set<String> names = new HashSet<>();
    for (ToolDef tool : tools) {
      if (!names.add(tool.getId())) {
        throw new IllegalArgumentException("Duplicate Studio tool schema: " + tool.getId());
      }
    }
    return tools;
  }

  @Override
  public String getName() {
    return "studio-main";
  }

  @Override
  public String getSystemPrompt(Function<String, String> instructionLoader) {
    return systemPrompt;
  }

  @Override
  public Optional<String> getExactSystemPrompt() {
    return Optional.of(systemPrompt);
  }

  @Override
  public List<ToolDef> getTools() {
    return resolveTools();
  }

  @Override
  public Set<String> getIncludedTools() {
    // Built from a fresh resolveTools call, so duplicates throw here too. The result is an
    // unmodifiable copy.
    Set<String> names = new HashSet<>();
    for (ToolDef tool : resolveTools()) {
      names.add(tool.getId());
    }
    return Set.copyOf(names);
  }

  @Override
  public boolean includeBuiltinTools() {
    return false;
  }

  @Override
  public boolean generateTitle() {
    return false;
  }

  @Override
  public List<String> getInstructionFiles() {
    return List.of();
  }

  @Override
  public Optional<ToolBatchExecutor> getToolBatchExecutor() {
    return Optional.of(toolBatchExecutor);
  }

  @Override
  public RunPolicy getRunPolicy() {
    return runPolicy;
  }

  @Override
  public boolean hostManagesContextProjection() {
    return true;
  }

  @Override
  public boolean propagateLlmFailures() {
    return true;
  }

  /**
   * For example, a limit of 10 is reported as 11. Integer.MAX_VALUE is returned as is because
   * adding one would overflow to a negative value.
   */
  @Override
  public int getMaxSteps() {
    // One step on top of the configured limit, unless the limit is unbounded.
    return maxSteps == Integer.MAX_VALUE ? maxSteps : maxSteps + 1;
  }

  /** Marker schema implementation; execution must go through the executor. */
  private record StudioToolSchema(LoopRequest.ToolSchema schema) implements ToolDef {
    @Override
    public String getId() {
      return schema.name();
    }

    @Override
    public String getDescription() {
      return schema.description();
    }

    @Override
    public ObjectNode getParametersSchema() {
      // The schema is rendered anew on each call. Anything that does not become a JSON object,
      // such as an array or a null schema, fails with the tool's name.
      JsonNode rendered = MAPPER.valueToTree(schema.jsonSchema());
      if (rendered instanceof ObjectNode object) {
        return object;
      }
      throw new IllegalArgumentException("Studio tool schema must be a JSON object: " + getId());
    }

    /**
     * Always throws, so a call that reaches a tool directly instead of going through the batch
     * executor fails.
     */
    @Override
    public ToolResult execute(JsonNode args, ToolContext ctx) {
      throw new IllegalStateException("Studio tools must execute through StudioToolBatchExecutor");
    }
  }
}
