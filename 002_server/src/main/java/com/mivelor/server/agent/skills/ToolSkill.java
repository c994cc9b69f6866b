/*
 * Wraps a lambda that maps call arguments and an AgentContext to a result map, so it can be
 * registered as a Skill. execute runs the lambda, normalises its map through ensureV2, and turns
 * it into a SkillResult success or failure, keeping the normalised map as data. Required
 * capabilities are fixed at construction. The output schema is attached afterwards through
 * withOutputSchema, which changes this instance.
 */
package com.mivelor.server.agent.skills;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.contract.ToolCapability;
import com.mivelor.server.agent.dto.AgentToolResponseV2;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * An adapter that converts a tool lambda (BiFunction) into a Skill interface.
 */
public class ToolSkill implements Skill {

    private final String name;
    private final String description;
    private final SkillParameter[] parameters;
    private final BiFunction<Map<String, Object>, AgentContext, Map<String, Object>> executor;
    private final Set<ToolCapability> requiredCapabilities;
    private Map<String, Object> outputSchema;

    public ToolSkill(String name, String description, SkillParameter[] parameters,
                     BiFunction<Map<String, Object>, AgentContext, Map<String, Object>> executor) {
        this(name, description, parameters, executor, Set.of());
    }

    public ToolSkill(String name, String description, SkillParameter[] parameters,
                     BiFunction<Map<String, Object>, AgentContext, Map<String, Object>> executor,
                     Set<ToolCapability> requiredCapabilities) {
        this.name = name;
        this.description = description;
        this.parameters = parameters;
        this.executor = executor;
        // The empty check comes first because EnumSet.copyOf throws on an empty collection that is
        // not already an EnumSet; a non-empty set is copied, so later changes to the caller's set
        // are not seen.
        this.requiredCapabilities = (requiredCapabilities == null || requiredCapabilities.isEmpty())
                ? Collections.emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(requiredCapabilities));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public SkillParameter[] getParameters() {
        return parameters;
    }

    @Override
    public Set<ToolCapability> getRequiredCapabilities() {
        return requiredCapabilities;
    }

    /**
     * Returns this so it can be chained onto the constructor; a later call replaces the schema on
     * the same instance.
     */
    public ToolSkill withOutputSchema(Map<String, Object> outputSchema) {
        this.outputSchema = outputSchema;
        return this;
    }

    @Override
    public Map<String, Object> getOutputSchema() {
        return outputSchema;
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        try {
            // Every lambda result passes through ensureV2 first, so result is never null here; a
            // null from the lambda becomes an empty map with no success key and ends in the
            // failure branch.
            Map<String, Object> result = ensureV2(executor.apply(args, context));
            // A success value that is not a Boolean throws ClassCastException, which the catch
            // below turns into a failure.
            Boolean success = (Boolean) result.get("success");
            if (Boolean.TRUE.equals(success)) {
                return SkillResult.success((String) result.getOrDefault("message", "执行成功"), result);
            } else {
                Object errorObj = result.get("error");
                String errorStr;
                if (errorObj instanceof String) {
                    errorStr = (String) errorObj;
                } else if (errorObj instanceof Boolean) {
                    errorStr = (String) result.get("errorMessage");
                    if (errorStr == null) {
                        errorStr = (String) result.get("sqlFixSuggestion");
                    }
                } else {
                    errorStr = errorObj != null ? errorObj.toString() : "执行失败";
                }
                // The fallback text covers a Boolean error with neither text key; the whole map is
                // still attached as data.
                SkillResult skillResult = SkillResult.failure(errorStr != null ? errorStr : "执行失败");
                skillResult.setData(result);
                return skillResult;
            }
        } catch (Exception e) {
            // Any exception from the lambda or the casts becomes a failure carrying the exception
            // message, which may be null.
            return SkillResult.failure(e.getMessage());
        }
    }

    /**
     * A map that already has rawResult is taken as already converted and returned unchanged; any
     * other map is rebuilt through AgentToolResponseV2 from its success flag plus a summary or an
     * error text.
     */
    private static Map<String, Object> ensureV2(Map<String, Object> result) {
        if (result == null) return new LinkedHashMap<>();
        if (result.containsKey("rawResult")) return result;

        boolean success = Boolean.TRUE.equals(result.get("success"));
        String summary = null;
        String error = null;
        if (success) {
            Object msg = result.get("message");
            if (msg != null) summary = String.valueOf(msg);
        } else {
            Object errObj = result.get("error");
            // Error text precedence: a String error, then a String errorMessage, then a String
            // sqlFixSuggestion, then error's toString, then a fixed default; for example
            // {success:false, error:true, errorMessage:"x"} yields "x".
            if (errObj instanceof String s) {
                error = s;
            } else {
                if (result.get("errorMessage") instanceof String em) error = em;
                if (error == null && result.get("sqlFixSuggestion") instanceof String sfs) error = sfs;
                if (error == null) error = errObj != null ? String.valueOf(errObj) : "操作失败";
            }
        }
        AgentToolResponseV2 v2 = success
                ? AgentToolResponseV2.success(summary, result)
                : AgentToolResponseV2.failure(error, result);
        return v2.toMap();
    }
}
